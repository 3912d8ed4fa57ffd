/*
 * Specifies IdValidator through examples: a distinguished name or an encoded id is a valid
 * address, while at-signs and short plain names are not. isEmpty is true only for null or "".
 */
package com.novell.messenger.validation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IdValidatorTest {
    @Test
    public void acceptsDistinguishedNamesAndEncodedIds() {
        assertTrue(IdValidator.isValidAddress("cn=alice,ou=users,o=acme"));
        assertTrue(IdValidator.isValidAddress("ABCDEFGHIJKLMNOPQRSTUVWX"));
        assertTrue(IdValidator.isEncodedId("ABCDEFGHIJKLMNOPQRSTUVWX"));
    }

    @Test
    public void refusesAddressesWithAtSignsAndWrongLengths() {
        assertFalse(IdValidator.isValidAddress("cn=alice@acme.com"));
        assertFalse(IdValidator.isValidAddress("alice"));
        assertFalse(IdValidator.isValidAddress(null));
        // An encoded id is 24 characters. The failing examples are 23 characters long or contain
        // '=' or '@'.
        assertFalse(IdValidator.isEncodedId("ABCDEFGHIJKLMNOPQRSTUVW"));
        assertFalse(IdValidator.isEncodedId("ABCDEFGHIJKLMNOPQRSTUVW="));
        assertFalse(IdValidator.isEncodedId("ABCDEFGHIJKLMNOPQRSTUV@X"));
    }

    @Test
    public void emptyMeansNullOrNoCharacters() {
        assertTrue(IdValidator.isEmpty(null));
        assertTrue(IdValidator.isEmpty(""));
        assertFalse(IdValidator.isEmpty(" "));
    }
}
