/*
 * Shared activity base whose onCreate only delegates to AppCompatActivity.
 */
package com.rentevan.sound.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
