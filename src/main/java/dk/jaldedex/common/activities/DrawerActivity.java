/*
 * Gives the drawer screens one shared base type over ProfileDrawerActivity.
 */
package dk.jaldedex.common.activities;

public class DrawerActivity extends ProfileDrawerActivity {
}
