package com.rentavio.tudlo.ui.fragment;

import androidx.fragment.app.Fragment;

/** Placeholder: its owner replaces it. */
public class UpdateEmailFragment extends Fragment {
}
