package com.rentavio.tudlo.ui.activity;

import androidx.appcompat.app.AppCompatActivity;

/** Placeholder: its owner replaces it. */
public class SafetyTipsActivity extends AppCompatActivity {
}
