package com.taltalia.eye.dev.presenter;

/** Presenter type of the add-device screen; the screen does its work itself and creates none. */
public class AddDevicePresenter {
}
