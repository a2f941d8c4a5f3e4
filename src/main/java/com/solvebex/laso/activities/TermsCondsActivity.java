package com.solvebex.laso.activities;

import android.os.Bundle;

import com.solvebex.laso.Analytics;
import com.solvebex.laso.R;

/**
 * Shows the terms and conditions text, opened from the create account screen.
 */
public class TermsCondsActivity extends BaseMenuActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_conds);
        setTitle(R.string.terms_conds_title);

        Analytics.logEvent("page_terms_conds", null);
    }
}
