package io.realm;

/** Stand-in for Realm's import options (see Realm); the in-process store writes every field. */
public enum ImportFlag {
    CHECK_SAME_VALUES_BEFORE_SET
}
