/*
 * Click handler for the congratulation dialog: it dismisses the dialog and then finishes the
 * activity held by the LASAdActivityCallback, so the dialog closes before its activity ends.
 */
package unnamed;

import com.teltavo.AdActiveDialog;
import com.teltavo.AdCongratulationDialog;
import com.teltavo.LASAdActivityCallback;

class DismissClickListener implements AdActiveDialog.ClickCallback {

        final AdCongratulationDialog dialog;
        final LASAdActivityCallback activityCallback;

        DismissClickListener(LASAdActivityCallback activityCallback, AdCongratulationDialog dialog) {
            this.activityCallback = activityCallback;
            this.dialog = dialog;
        }

        @Override
        public void onClick() {
            dialog.dismiss();
            activityCallback.activity.finish();
        }
    }
