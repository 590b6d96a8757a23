package com.calvodex.rmp.dataobjects;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;

/** The attribute ids that backups, searches and restore handlers key their rows by. */
class LdapAttributeTest {

    @Test
    void eachIdMapsBackToOneAttribute() {
        for (LdapAttribute attribute : LdapAttribute.values()) {
            List<LdapAttribute> sameId = Arrays.stream(LdapAttribute.values()).filter(a -> a.ldapAttributeId.equals(attribute.ldapAttributeId)).collect(Collectors.toList());
            assertEquals(List.of(attribute), sameId);
        }
    }
}
