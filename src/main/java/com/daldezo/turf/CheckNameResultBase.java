/*
 * Empty abstract class that passes the TurfShared.checkNameResult interface on to subclasses.
 */
package com.daldezo.turf;

abstract class CheckNameResultBase implements TurfShared.checkNameResult {}
