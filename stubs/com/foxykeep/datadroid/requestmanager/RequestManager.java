/*
 * Stand-in for DataDroid 1.x (not served by any registry): the base class of the app's request
 * manager, which does all the work itself.
 */
package com.foxykeep.datadroid.requestmanager;

public abstract class RequestManager {
}
