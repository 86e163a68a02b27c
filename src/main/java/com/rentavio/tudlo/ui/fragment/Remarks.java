package com.rentavio.tudlo.ui.fragment;

import androidx.fragment.app.ListFragment;

/** Placeholder: its owner replaces it. */
public class Remarks extends ListFragment {
}
