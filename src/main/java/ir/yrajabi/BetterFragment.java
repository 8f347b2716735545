package ir.yrajabi;

import android.support.v4.app.Fragment;

/**
 * Base fragment of the app.
 */
public class BetterFragment extends Fragment {
}
