/*
 * Empty subclass of BeaconActivity adding no members or behaviour.
 */
package dk.jaldedex.common.activities;

public class BaseMainActivity extends BeaconActivity {}
