/*
 * Shows the activity_sign_up_questions layout when created and holds no other state or behaviour.
 */
package com.telnobex.galaxkeyandroid;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class SignUpQuestionsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up_questions);
    }
}
