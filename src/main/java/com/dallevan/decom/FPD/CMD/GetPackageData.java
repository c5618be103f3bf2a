/*
 * Wraps SIKToolData in SIKResponse subclasses. BLEPackage can be built either from a data object
 * or from a byte array and offset, while MockPackage holds a data object and a type index derived
 * from its product code. getMockPackage is the entry point for the mock.
 */
package com.dallevan.decom.FPD.CMD;

import com.dallevan.decom.FPD.InvalidBLEPackageException;
import com.dallevan.decom.FPD.SIKResponse;
import com.dallevan.decom.FPD.SIKToolData;

public class GetPackageData {

    public SIKResponse getMockPackage(SIKToolData data) throws InvalidBLEPackageException {
        return new MockPackage(data);
    }

    public class BLEPackage extends SIKResponse
    {
        public SIKToolData data;

        public BLEPackage(SIKToolData data) throws InvalidBLEPackageException
        {
            // BLEPackage declares its own data field, which hides the inherited one, so the
            // chained assignment keeps both fields pointing at the same object. The assignment has
            // to come before processHeaderBytes runs.
            super.data = this.data = data;
            super.processHeaderBytes();
        }

        public BLEPackage(byte[] bytes, int startingByte) throws InvalidBLEPackageException
        {
            // Only the superclass constructor runs here. BLEPackage's own hiding data field is not
            // assigned and stays null.
            super(bytes, startingByte);
        }
    }

    public class MockPackage extends SIKResponse
    {
        public MockPackage() throws InvalidBLEPackageException
        {}

        public MockPackage(SIKToolData data) throws InvalidBLEPackageException
        {
            // MockPackage declares no data field of its own, so this sets the inherited one. A
            // null data argument throws NullPointerException on the next line.
            this.data = data;

            this.typeIndex = this.getTypeIndexFromProductCode(this.data.productCode);
        }
    }
}
