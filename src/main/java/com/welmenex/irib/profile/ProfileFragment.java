package com.welmenex.irib.profile;

import ir.yrajabi.BetterFragment;

/**
 * A page of the profile screen.
 */
public abstract class ProfileFragment extends BetterFragment {

    ProfileNavigator navigator;
}
