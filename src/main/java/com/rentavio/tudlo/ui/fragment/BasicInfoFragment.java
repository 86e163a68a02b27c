package com.rentavio.tudlo.ui.fragment;

import androidx.fragment.app.Fragment;

/** Placeholder: its owner replaces it. */
public class BasicInfoFragment extends Fragment {
}
