package com.dravifen.android.components.actionbar.main;

/**
 * A KVActivity for screens that hold fragments; the framework's Activity hosts them, so it
 * needs nothing more.
 */
public class KVFragmentActivity extends KVActivity
{
}
