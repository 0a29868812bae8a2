package com.obnevo.worldpuzzlenmc;

/** How GameScreen treats touches that no level takes: Default pans and zooms, FixedScreen ignores them. */
public enum ControlMode {
    Default,
    FixedScreen
}
