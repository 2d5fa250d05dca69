#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that the dependency plugin copied to
# target/aar, puts their classes where javac and surefire see them, makes R for the app and for
# every AAR package and the resource table target/vibrator.ap_ with Debian's aapt, and makes the
# catalog stand-in's key pair (stubs/catalog).
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")/target"
rm -rf aar/unpacked
res=()
packages=()
for scope in main test; do
    classes=classes
    [ "$scope" = test ] && classes=test-classes
    mkdir -p "$classes"
    for aar in aar/"$scope"/*.aar; do
        dir=aar/unpacked/$(basename "$aar" .aar)
        mkdir -p "$dir" && unzip -q "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
        if [ "$scope" = main ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
            if [ -d "$dir/res" ]; then
                # aapt v1 does not know the <id name="x"/> tag
                find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
                res+=(-S "$dir/res")
            fi
        fi
    done
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F vibrator.ap_ -J generated-sources/r \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"
[ -f catalog.p12 ] || keytool -genkeypair -alias catalog -keyalg RSA -validity 3650 -dname CN=catalog.example \
    -ext SAN=dns:catalog.example -keystore catalog.p12 -storetype PKCS12 -storepass catalog -keypass catalog
