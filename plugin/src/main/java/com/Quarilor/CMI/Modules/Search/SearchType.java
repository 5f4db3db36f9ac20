package com.Quarilor.CMI.Modules.Search;

/**
 * One thing a search looks for.
 */
public abstract class SearchType {
}
