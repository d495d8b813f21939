package com.welraren.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.welraren.Fixture;
import com.welraren.network.ApiParams;
import com.welraren.network.HttpClientHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The upload reply as the app reads it: the id pair of one record kind. */
@RunWith(RobolectricTestRunner.class)
public class UpdateDataParserTest {

    @Test
    public void vehicleReplyGivesTheLocalAndTheServerIdOrNoPair() throws Exception {
        Fixture.server();
        Fixture.signIn();
        JSONObject reply = new HttpClientHelper().postFormWithLog(HttpClientHelper.baseUrl + HttpClientHelper.uploadPath,
                ApiParams.vehicleParams("1712", "Tractor 1", "1", "1", "tractor.png", "50", "6", "0"));
        UpdateDataParser.IdPair pair = UpdateDataParser.parseVehicleUpdate(reply);
        assertEquals("1712", pair.getOldId());
        assertNotEquals("1712", pair.getNewId());

        // a reply without the pair (a refused request) gives none
        assertNull(UpdateDataParser.parseVehicleUpdate(new JSONObject("{\"flag\":0,\"msg\":\"Bad request\"}")));
    }
}
