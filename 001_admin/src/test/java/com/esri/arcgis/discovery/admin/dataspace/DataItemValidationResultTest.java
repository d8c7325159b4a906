package com.esri.arcgis.discovery.admin.dataspace;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.esri.arcgis.discovery.admin.AgsadminLogCode;
import com.esri.arcgis.discovery.json.JSONObject;

class DataItemValidationResultTest {

    @Test
    void validationResultsAreReported() throws Exception {
        DataItemValidationResult valid = new DataItemValidationResult("tiles", "/cloudStores/tiles");
        valid.putIsValid(true);
        DataItemValidationResult invalid = new DataItemValidationResult("data", "/fileShares/data");
        invalid.putMessage("folder not found");
        invalid.putIsValid(false);
        List<DataItemValidationResult> results = List.of(valid, invalid);

        assertEquals(List.of(invalid), DataItemValidationResult.getAllInvalid(results));
        assertEquals(AgsadminLogCode.IMPORT_SITE_DATA_STORE_VALIDATION_FAILED.params("machine1",
                AgsadminLogCode.IMPORT_SITE_DATA_ITEM_VALIDATION_MSG.params("data", "/fileShares/data", "folder not found").message() + "\n").message(),
                DataItemValidationResult.convertToString(results, "machine1"));
        assertEquals("", DataItemValidationResult.convertToString(List.of(valid), "machine1"));

        // Every JSON key is blank: the machine's report keeps only the list of items, written last, and each
        // item keeps only its message.
        JSONObject report = DataItemValidationResult.convertToJSON(results, "machine1");
        assertEquals(2, report.getJSONArray("").length());
        assertEquals("folder not found", report.getJSONArray("").getJSONObject(1).getString(""));
    }
}
