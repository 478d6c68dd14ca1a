package com.lanravo.fragment.base;

/**
 * Base of the overlays (such as in-app notification banners) that are added over a container of
 * the current screen rather than shown as windows; they remove themselves when done.
 */
public abstract class OverlayDialogFragment extends BaseLanravoFragment {
}
