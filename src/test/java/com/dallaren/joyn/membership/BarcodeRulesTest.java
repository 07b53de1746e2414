/*
 * Checks two barcode rules: what BarcodeValidator accepts for each ZXing format, and how the
 * scanner fragment's companion helpers turn the backend's format names into BarcodeFormat values
 * and back.
 */
package com.dallaren.joyn.membership;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dallaren.joyn.ui.barcode.BarCodeScannerFragment;
import com.dallaren.joyn.utils.BarcodeValidationStatus;
import com.dallaren.joyn.utils.BarcodeValidator;
import com.google.zxing.BarcodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BarcodeRulesTest {
    private final BarcodeValidator validator = new BarcodeValidator();

    /** J20: a typed barcode passes only when it can be drawn in its format. */
    @Test
    public void validatorAcceptsOnlyWhatTheFormatCanDraw() {
        assertSame(BarcodeValidationStatus.EmptyBarcode.INSTANCE, validator.validate("", BarcodeFormat.CODE_128));
        // This number has a valid check digit. Weighting its first twelve digits 1,3,1,3… gives
        // 83, and 10 minus 3 leaves 7. The …458 case below differs only in that last digit.
        assertSame(BarcodeValidationStatus.Success.INSTANCE, validator.validate("5901234123457", BarcodeFormat.EAN_13));
        assertSame(BarcodeValidationStatus.Success.INSTANCE, validator.validate("KB-100234", BarcodeFormat.CODE_128));
        // a wrong check digit, letters in a numeric format, a wrong length
        assertTrue(validator.validate("5901234123458", BarcodeFormat.EAN_13) instanceof BarcodeValidationStatus.InvalidBarcode);
        assertTrue(validator.validate("12AB5670", BarcodeFormat.EAN_8) instanceof BarcodeValidationStatus.InvalidBarcode);
        assertTrue(validator.validate("123", BarcodeFormat.UPC_A) instanceof BarcodeValidationStatus.InvalidBarcode);
    }

    /** J20: the backend's format names and ZXing's formats map both ways; unknown names become Code128. */
    @Test
    public void formatNamesMapBothWays() {
        // Each name must convert to a format and back to exactly the same string, so any name that
        // convertToInternalNaming spells differently fails here.
        String[] names = {"QRCode", "PDF417", "Code128", "EAN8", "EAN13", "UPCA", "UPCE", "ITF14", "Code39", "Code93"};
        for (String name : names) {
            BarcodeFormat format = BarCodeScannerFragment.Companion.convertToEnumeration(name);
            assertEquals(name, BarCodeScannerFragment.Companion.convertToInternalNaming(format));
        }
        // Aztec is not in the list, so it falls back to CODE_128. The reverse map still returns
        // AZTEC in capitals, so this pair does not round-trip.
        assertSame(BarcodeFormat.CODE_128, BarCodeScannerFragment.Companion.convertToEnumeration("Aztec"));
        assertEquals("AZTEC", BarCodeScannerFragment.Companion.convertToInternalNaming(BarcodeFormat.AZTEC));
    }
}
