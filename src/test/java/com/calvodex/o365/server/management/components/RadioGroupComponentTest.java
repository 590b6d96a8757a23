package com.calvodex.o365.server.management.components;

import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class RadioGroupComponentTest {

    @Test
    void aHiddenRadioGroupOrDisabledDatePickerGivesNoValue() throws Exception {
        RadioGroupComponent radio = new RadioGroupComponent();
        radio.isEnabled = true;
        radio.isVisible = false;
        radio.parmName = "Enabled";
        radio.value = "$true";
        assertNull(radio.getValueMap());

        DatePickerComponent picker = new DatePickerComponent();
        picker.isEnabled = false;
        picker.isVisible = true;
        picker.parmName = "Range";
        picker.value = "1,2";
        assertNull(picker.getValueMap());
    }
}
