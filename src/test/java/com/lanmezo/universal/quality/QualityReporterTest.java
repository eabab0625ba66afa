/*
 * Starts a call and copies the SDK's stats history into a QualityOfService report, sorting NQI
 * samples apart from FPS samples. It then submits the report through QualityReporter and waits for
 * the URL the listener receives. Finally it checks that the backend stub stored the report with
 * that URL, that the POST carried an Apikey authorization header, and that the call status, the
 * first NQI sample and the FPS count match.
 */
package com.lanmezo.universal.quality;

import static org.junit.Assert.assertEquals;

import com.lanmezo.universal.media.MediaCase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;

/** The QoS audit reports a call's quality and shows the URL the backend gives the report. */
@RunWith(RobolectricTestRunner.class)
public class QualityReporterTest extends MediaCase {

    @Test
    public void callQualityIsSubmittedAndItsUrlReturned() {
        startCall();
        QualityOfService report = new QualityOfService();
        report.callStatus = QualityOfService.Status.SUCCESS;
        report.nqi = new ArrayList<>();
        report.fps = new ArrayList<>();
        // Each entry that is not an NqiEntry is cast to FpsEntry, so the two lists together hold
        // the whole history.
        for (Call.StatsHistory.StatsEntry entry : Rtcc.instance().stats().getStatsHistory().entries()) {
            if (entry instanceof Call.StatsHistory.NqiEntry) {
                report.nqi.add(new QualityOfService.NqiSample((Call.StatsHistory.NqiEntry) entry));
            } else {
                report.fps.add(new QualityOfService.FpsSample((Call.StatsHistory.FpsEntry) entry));
            }
        }
        String[] url = new String[1];
        QualityReporter.submitQuality(report, new QualityReporter.ResultListener() {
            @Override public void onResult(String result) { url[0] = result; }
            // The error path throws so that a failed submission cannot pass silently.
            @Override public void onError() { throw new AssertionError("quality report"); }
        });
        until("the report's URL", () -> url[0] != null);

        Map<String, Object> stored = backend.data().all("serviceQualities").get(0);
        assertEquals(stored.get("url"), url[0]);
        // Checks the authorization scheme and value sent with the POST to the versioned
        // serviceQualities path.
        assertEquals("Apikey YOUR_PROD_API_KEY", backend.lastRequest("POST", "v1.7/serviceQualities").header("X-Authorization"));
        Map<?, ?> quality = (Map<?, ?>) stored.get("serviceQuality");
        assertEquals("success", quality.get("call_status"));
        Map<?, ?> nqi = (Map<?, ?>) ((List<?>) quality.get("nqi")).get(0);
        // The NQI sample's localVideo field is serialized under the short key lv.
        assertEquals(report.nqi.get(0).localVideo, ((Number) nqi.get("lv")).intValue());
        // Only the number of FPS samples is compared, not their values.
        assertEquals(report.fps.size(), ((List<?>) quality.get("fps")).size());
    }
}
