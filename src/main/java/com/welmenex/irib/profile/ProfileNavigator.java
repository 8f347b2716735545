package com.welmenex.irib.profile;

/**
 * What the profile screens ask of the activity that holds them.
 */
public interface ProfileNavigator {

    void requestUserInfo();

    void navigateTo(ProfileHelper.ProfilePage page);

    void showProfile();

    void showEditProfile();

    void updateProfile(String firstName, int birthYear, boolean male);

    void requestProfileUpdate();
}
