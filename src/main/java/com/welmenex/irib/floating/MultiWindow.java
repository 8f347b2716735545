package com.welmenex.irib.floating;

import com.welmenex.irib.floating.standout.StandOutWindow;

/**
 * Base of the app's floating windows.
 */
public abstract class MultiWindow extends StandOutWindow {
}
