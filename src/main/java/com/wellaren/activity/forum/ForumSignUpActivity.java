package com.wellaren.activity.forum;

import android.support.v7.app.AppCompatActivity;

/** A destination of the account screen; its content is not part of this code. */
public class ForumSignUpActivity extends AppCompatActivity {
}
