/*
 * An empty class; ItemListAdapter uses only its name, for a log tag.
 */
package net.garlevel.topsinventory.PhotoManager;

public class DashBoardActivity{



}
