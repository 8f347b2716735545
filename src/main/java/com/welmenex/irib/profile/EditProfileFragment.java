/*
 * Fills a form from the saved user preferences and hands the edited name, birth year and gender to
 * the navigator on save.
 */
package com.welmenex.irib.profile;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RadioButton;

import com.welmenex.irib.MobileTvUtils;
import com.welmenex.irib.R;

/**
 * Edits the name, birth year and gender of the saved profile.
 */
public class EditProfileFragment extends ProfileFragment implements View.OnClickListener {

    private EditText nameView;
    private NumberPicker yearPicker;
    private RadioButton maleView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_profile, container, false);
        nameView = view.findViewById(R.id.edit_name);
        yearPicker = view.findViewById(R.id.edit_birth_year);
        maleView = view.findViewById(R.id.edit_gender_male);
        MobileTvUtils.setYearPickerRange(getContext(), yearPicker);

        SharedPreferences user = ProfileHelper.userPrefs(getContext());
        nameView.setText(user.getString("name", ""));
        int birthYear = user.getInt("birthyear", 0);
        // A stored 0 means no year, so the picker keeps the value it already has.
        if (birthYear > 0)
            yearPicker.setValue(birthYear);
        int gender = user.getInt("gender", 0);
        // Gender 1 checks male and 2 checks female; 0 or any other value leaves both unchecked.
        maleView.setChecked(gender == 1);
        ((RadioButton) view.findViewById(R.id.edit_gender_female)).setChecked(gender == 2);

        view.findViewById(R.id.edit_save).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View view) {
        // Only the male button is read, so an unchecked one passes false, even when neither gender
        // was chosen. The name is trimmed first.
        navigator.updateProfile(nameView.getText().toString().trim(), yearPicker.getValue(), maleView.isChecked());
    }
}
