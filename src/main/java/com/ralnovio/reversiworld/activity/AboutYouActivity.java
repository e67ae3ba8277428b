/*
 * Lets a signed-in user enter birth year, postal code, city and gender, prefilled from the default
 * shared preferences. Saving validates the fields in order, stops at the first bad one with an
 * alert, and then sends them with the stored email and password through ProfileApi.updateProfile.
 * The preferences are rewritten only after the server confirms, so the screen reopens with the
 * last accepted values. onStart closes the screen whenever either credential is missing.
 */
package com.ralnovio.reversiworld.activity;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.ralnovio.reversiworld.R;
import com.ralnovio.reversiworld.api.ProfileApi;
import com.ralnovio.reversiworld.api.ResponseCallback;
import com.ralnovio.reversiworld.api.ServerError;
import com.ralnovio.reversiworld.utils.DialogUtils;
import com.ralnovio.reversiworld.widget.BackButton;

import java.util.Calendar;

public class AboutYouActivity extends Activity {

	private BackButton backButton;
	private Button saveButton;
	EditText birthYearField;
	EditText postalCodeField;
	EditText cityField;
	private RadioGroup genderGroup;
	private RelativeLayout rootLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initViews must run first, because the prefill below writes into the views it looks up.
		initViews();

		String birthYear = PreferenceManager.getDefaultSharedPreferences(this).getString("birthYear", "");
		String postalCode = PreferenceManager.getDefaultSharedPreferences(this).getString("postalCode", "");
		String city = PreferenceManager.getDefaultSharedPreferences(this).getString("city", "");
		String gender = PreferenceManager.getDefaultSharedPreferences(this).getString("gender", "");

		// An empty string means unset and leaves the field as the layout has it; a stored gender
		// other than M or F checks no button.
		if (!birthYear.equals(""))
			birthYearField.setText(birthYear);
		if (!postalCode.equals(""))
			postalCodeField.setText(postalCode);
		if (!city.equals(""))
			cityField.setText(city);
		if (!gender.equals("")) {
			if (gender.equals("M"))
				genderGroup.check(R.id.genderMale);
			else if (gender.equals("F"))
				genderGroup.check(R.id.genderFemale);
		}

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private void initViews() {
		// The layout is set first because every lookup below searches it.
		setContentView(R.layout.about_you);

		rootLayout = (RelativeLayout) findViewById(R.id.relativeLayout);

		birthYearField = (EditText) findViewById(R.id.birthYear);
		postalCodeField = (EditText) findViewById(R.id.postalCode);
		cityField = (EditText) findViewById(R.id.city);
		genderGroup = (RadioGroup) findViewById(R.id.gender);

		saveButton = (Button) findViewById(R.id.save);
		saveButton.setOnClickListener(new SaveClickListener());

		backButton = (BackButton) findViewById(R.id.backButton);
		backButton.setActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		DialogUtils.releaseViews(rootLayout);
		backButton = null;
		birthYearField = null;
		postalCodeField = null;
		cityField = null;
		saveButton = null;
		rootLayout = null;
	}

	@Override
	public void onStart() {
		super.onStart();
		// A screen that is already finishing is not checked again; otherwise missing credentials
		// close it each time it starts.
		if (!isFinishing()) {
			finishIfNoCredentials();
		}
	}

	private void finishIfNoCredentials() {
		// Either credential being blank is enough to close the screen.
		if (PreferenceManager.getDefaultSharedPreferences(this).getString("email", "").equals("")
				|| PreferenceManager.getDefaultSharedPreferences(this).getString("password", "").equals("")) {
			finish();
		}
	}

	class SaveClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {

			/* Check for valid value */
			if (birthYearField.getText().toString().equals("")) {
				DialogUtils.showAlert(AboutYouActivity.this, getString(R.string.illegal_birth_year),
						getString(R.string.you_must_enter_a_valid_birth_year));
				return;
			}

			/* Check for valid length */
			if (birthYearField.getText().toString().length() != 4) {
				DialogUtils.showAlert(AboutYouActivity.this, getString(R.string.illegal_birth_year),
						getString(R.string.you_have_entered_an_unrealistic_birth_year));
				return;
			}

			/* Check for valid age */
			int currentYear = Calendar.getInstance().get(Calendar.YEAR);
			// With current year N, birth years N-90 through N-4 pass: N-90 and N-4 are accepted,
			// while N-91 and N-3 are rejected.
			if (Integer.parseInt(birthYearField.getText().toString()) < currentYear - 90
					|| Integer.parseInt(birthYearField.getText().toString()) > currentYear - 4) {
				DialogUtils.showAlert(AboutYouActivity.this, getString(R.string.unrealistic_birth_year),
						getString(R.string.you_have_entered_an_unrealistic_birth_year));
				return;
			}

			if (postalCodeField.getText().toString().equals("")) {
				DialogUtils.showAlert(AboutYouActivity.this, getString(R.string.illegal_postal_code),
						getString(R.string.you_must_enter_a_valid_postal_code));
				return;
			}

			if (cityField.getText().toString().equals("")) {
				DialogUtils.showAlert(AboutYouActivity.this, getString(R.string.illegal_city),
						getString(R.string.you_must_enter_a_valid_city));
				return;
			}

			int selectedId = genderGroup.getCheckedRadioButtonId();
			// With no button checked, the id is -1, no view matches it, and the null check below
			// reports a missing gender.
			RadioButton radioButton = (RadioButton) findViewById(selectedId);

			if (radioButton == null) {
				DialogUtils.showAlert(AboutYouActivity.this, getString(R.string.illegal_gender),
						getString(R.string.you_must_enter_a_gender));
				return;
			}

			final String gender;
			// Any checked button other than genderMale is sent as F.
			if (selectedId == R.id.genderMale) {
				gender = "M";
			} else {
				gender = "F";
			}

			// The request carries the stored credentials, read from the application context's
			// preferences, along with the typed values.
			ProfileApi.updateProfile(AboutYouActivity.this, PreferenceManager.getDefaultSharedPreferences(
					getApplicationContext()).getString("email", ""), PreferenceManager.getDefaultSharedPreferences(
					getApplicationContext()).getString("password", ""), birthYearField.getText().toString(),
					postalCodeField.getText().toString(), cityField.getText().toString(), gender,
					new ProfileSaveCallback(gender));

		}
	}

	/**
	 * The reply of a profile save: "1" stores the sent details where onCreate reads them and says
	 * so; any other reply or a failed request leaves them as they were and shows an error.
	 */
	class ProfileSaveCallback implements ResponseCallback {
		private final String birthYear;
		private final String postalCode;
		private final String city;
		private final String gender;

		/**
		 * The field text is copied at click time, so what is stored on success is what was sent,
		 * even if the fields change while the request is pending.
		 */
		ProfileSaveCallback(String gender) {
			this.birthYear = birthYearField.getText().toString();
			this.postalCode = postalCodeField.getText().toString();
			this.city = cityField.getText().toString();
			this.gender = gender;
		}

		@Override
		public void onError(ServerError serverError) {
			// The alert is skipped once the activity is finishing, because the reply can arrive
			// after the user has left.
			if (!isFinishing()) {
				DialogUtils.showAlert(AboutYouActivity.this, getString(R.string.communication_error),
						getString(R.string.could_not_connect_try_later));
			}
		}

		@Override
		public void onResponse(String reply) {
			if (!reply.equals("1")) {
				if (!isFinishing()) {
					DialogUtils.showAlert(AboutYouActivity.this, getString(R.string.about_you),
							getString(R.string.an_error_occured));
				}
				return;
			}
			// commit writes synchronously, so onCreate sees these values on the next visit.
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
					.putString("birthYear", birthYear)
					.putString("postalCode", postalCode)
					.putString("city", city)
					.putString("gender", gender)
					.commit();
			if (!isFinishing()) {
				DialogUtils.showAlert(AboutYouActivity.this, getString(R.string.about_you),
						getString(R.string.your_details_were_saved));
			}
		}
	}
}
