/*
 * Shows a dialog with a spinner of language display names from Constants.availableLanguages and
 * applies the choice at once. onCreateView inflates the layout, fills the spinner through
 * prepareLanguageSpinner, then restores the saved entry by its text. Each selection stores a
 * language and country code pair and the chosen display text through SharedPreferencesHandler. It
 * then sends an update-language intent to NotificationListener so speech uses the new setting.
 */
package com.landevel.speaknotifications;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

public class ConfigureLanguageFragment extends DialogFragment {

    Spinner spinnerSelectLanguage;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.configure_language_fragment, container, false);

        spinnerSelectLanguage = v.findViewById(R.id.spinnerSelectLanguage);

        // Must follow the findViewById above and come before setSelection, because the selection
        // needs the adapter that this call attaches.
        prepareLanguageSpinner();

        // This looks up the saved display text, not a position. indexOf returns -1 when that text
        // is not in the list. That happens, for example, when the device-language entry has
        // changed since the value was saved; the device-language entry is then selected.
        int previousSelectedPosition = Constants.availableLanguages.indexOf(SharedPreferencesHandler.getSelectedLanguageText(getActivity()));
        spinnerSelectLanguage.setSelection(Math.max(previousSelectedPosition, 0));

        return v;
    }

    private void prepareLanguageSpinner() {
        // Set available languages
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, Constants.availableLanguages);
        spinnerSelectLanguage.setAdapter(adapter);
        spinnerSelectLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Android's Spinner also reports the selection set at layout time, so opening the
            // dialog repeats this save-and-notify step for the restored entry.
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                Context ctx = getActivity();

                // Matching is by display text. Entry 0 holds the device's own language name, for
                // example "English", which equals none of the constants and so reaches the default
                // branch.
                if (Constants.availableLanguages.get(position).equals(Constants.ENGLISH_US)) {
                    Log.i(Constants.TAG, "Selected English-US");
                    SharedPreferencesHandler.setLanguage(ctx, "en", "US");
                } else if (Constants.availableLanguages.get(position).equals(Constants.PORTUGUES_BR)) {
                    Log.i(Constants.TAG, "Selected Portugues-BR");
                    SharedPreferencesHandler.setLanguage(ctx, "pt", "BR");
                } else if (Constants.availableLanguages.get(position).equals(Constants.CHINESE_CN)) {
                    Log.i(Constants.TAG, "Selected Chinese-CN");
                    SharedPreferencesHandler.setLanguage(ctx, "zh", "CN");
                } else {
                    Log.i(Constants.TAG, "Selected Default language");
                    // The marker goes into both the language slot and the country slot instead of
                    // a real code pair.
                    SharedPreferencesHandler.setLanguage(ctx, Constants.DEFAULT_LANGUAGE_CODE, Constants.DEFAULT_LANGUAGE_CODE);
                }

                Log.i(Constants.TAG, "Updating language");

                // The display text itself is the key that onCreateView later searches for, so
                // renaming one of the language constants makes old saved values fall back to entry
                // 0.
                SharedPreferencesHandler.saveSelectedLanguage(ctx, Constants.availableLanguages.get(position));

                // Notify the listener service so it updates its speech language
                Intent intent = new Intent(ctx, NotificationListener.class);
                intent.setAction(Constants.NOTIFICATION_STATUS_ACTION_UPDATE_LANGUAGE);

                Bundle bundle = new Bundle();
                intent.putExtras(bundle);

                ctx.startService(intent);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }
}
