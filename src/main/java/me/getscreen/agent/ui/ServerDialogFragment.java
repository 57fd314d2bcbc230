/*
 * Dialog for choosing the server. A checkbox switches between a custom address and none, and an
 * edit field holds the address. Initial values come from the hosting activity, which must
 * implement GetscreenUI. The positive button sends the choice back through changeServer.
 */
package me.getscreen.agent.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import me.getscreen.agent.GetscreenUI;
import me.getscreen.agent.R;

public class ServerDialogFragment extends DialogFragment {
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = getLayoutInflater();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        // Inflated with a null parent because the AlertDialog supplies the container, so the
        // root's layout parameters from the XML are not applied.
        final View root = inflater.inflate(R.layout.fragment_server_dialog, null);
        builder.setView(root);

        final GetscreenUI ui = (GetscreenUI)getActivity();

        final EditText editServer = root.findViewById(R.id.server_text);
        editServer.setText(ui.getServer());
        final CheckBox serverCustom = root.findViewById(R.id.server_custom_box);
        serverCustom.setChecked(ui.isCustomServer());
        // The field is editable only while the custom box is checked, both at the start and after
        // every toggle.
        editServer.setEnabled(ui.isCustomServer());

        serverCustom.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                editServer.setEnabled(isChecked);
            }
        });

        builder.setPositiveButton(R.string.change, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Editable s = editServer.getText();
                // A checked box sends the field's text as typed. An unchecked box sends an empty
                // string and ignores whatever the field holds.
                if (serverCustom.isChecked()) {
                    ui.changeServer(s.toString());
                } else {
                    ui.changeServer("");
                }
            }
        });

        // A null listener makes Cancel only dismiss the dialog, without calling the activity.
        builder.setNegativeButton(R.string.cancel, null);

        return builder.create();
    }
}
