/*
 * Declares the TV main activity, adding nothing to TVMainActivityBase.
 */
package fi.lanrovia.hbx.api.client.tv.view.main;

public class TVActivity extends TVMainActivityBase
{
}
