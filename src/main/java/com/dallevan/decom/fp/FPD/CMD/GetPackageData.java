/*
 * Builds SIKResponse objects either from an already decoded SIKToolData or from raw package bytes.
 * MockPackage stores the data and derives typeIndex from its productCode without header
 * processing, while BLEPackage built from data stores it in both its own and the inherited field
 * before running processHeaderBytes.
 */
package com.dallevan.decom.fp.FPD.CMD;

import com.dallevan.decom.fp.FPD.InvalidBLEPackageException;
import com.dallevan.decom.fp.FPD.SIKResponse;
import com.dallevan.decom.fp.FPD.SIKToolData;

public class GetPackageData {
    public SIKResponse getMockPackage(SIKToolData data) throws InvalidBLEPackageException {
        return new MockPackage(data);
    }

    public class MockPackage extends SIKResponse {
        public MockPackage() throws InvalidBLEPackageException {
            super();
        }

        public MockPackage(SIKToolData data) throws InvalidBLEPackageException {
            super();
            this.data = data;
            this.typeIndex = this.getTypeIndexFromProductCode(data.productCode);
        }
    }


    public class BLEPackage extends SIKResponse {
        /**
         * This field hides the inherited data field; the SIKToolData constructor sets both.
         */
        public SIKToolData data;

        public BLEPackage(SIKToolData data) throws InvalidBLEPackageException {
            super();
            super.data = this.data = data;
            super.processHeaderBytes();
        }

        public BLEPackage(byte[] packageBytes, int minSize) throws InvalidBLEPackageException {
            // Leaves this class's own data field null; the bytes and the size minimum go only to
            // the superclass constructor.
            super(packageBytes, minSize);
        }
    }
}
