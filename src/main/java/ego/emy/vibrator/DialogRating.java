/*
 * Shows the rating prompt as a dialog fragment. The negative button only closes the dialog. The
 * positive button opens the app's store listing and records in preferences that the user has
 * rated. MainActivity.askRating shows it under a fragment tag.
 */
package ego.emy.vibrator;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class DialogRating extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.askRating)
                .setIcon(android.R.drawable.btn_star_big_on)
                .setNegativeButton(R.string.noSetEstimate, null)
                .setPositiveButton(R.string.setEstimate, new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton){
                        try{
                            // The store app's market scheme is tried first. If no activity can
                            // handle it, ActivityNotFoundException sends control to the web URL
                            // below.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ego.emy.vibrator")));
                        }
                        catch(ActivityNotFoundException e){
                            // No store app installed: fall back to the web page
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=ego.emy.vibrator")));
                        }

                        // Recorded after either launch. The page fragments check getPrefSetRating,
                        // so they stop asking again.
                        VibratorSharedPreferences.setPrefSetRating(getContext());
                        dialog.dismiss();
                    }
                })
                .create();
    }
}
