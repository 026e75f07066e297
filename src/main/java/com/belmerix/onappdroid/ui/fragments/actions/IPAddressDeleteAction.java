/*
 * Declares a class in the actions package that has no members.
 */
package com.belmerix.onappdroid.ui.fragments.actions;

public class IPAddressDeleteAction {

}
