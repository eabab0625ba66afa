package com.lanmezo.extras.qos;

import android.content.Context;

import com.lanmezo.universal.quality.QualityOfService;

import net.midanex.sdk.Rtcc;

/**
 * The network step: the type of the active network, and the platform and latency the engine
 * reports once the probe user is connected. Fields stay null or 0 until collectStats fills them in.
 */
class NetworkCheck extends QosStep {

    QualityOfService.NetworkType networkType;
    String host;
    /**
     * In milliseconds, as the engine's stats give it.
     */
    long latency;
    private boolean connected;

    /**
     * The network type is read in any case; the platform and latency only when connected, since
     * without a connection there is nothing to measure.
     */
    static void collectStats(Context context, Rtcc rtcc, boolean connected, NetworkCheck step) {
        step.networkType = QualityOfService.NetworkType.currentNetworkType(context);
        step.connected = connected;
        if (connected) {
            step.host = rtcc.stats().getPlatformName();
            step.latency = rtcc.stats().getNetworkLatency();
        }
    }

    /**
     * WiFi (or wired), 4G and 5G pass, 3G is a WARNING; 2G, an unknown type or no network fails.
     */
    QosSteps.Result checkNetwork() {
        if (networkType == null)
            return QosSteps.Result.FAILURE;
        switch (networkType) {
            case WIFI:
            case MOBILE_4G:
            case MOBILE_5G:
                return QosSteps.Result.SUCCESS;
            case MOBILE_3G:
                return QosSteps.Result.WARNING;
            default:
                return QosSteps.Result.FAILURE;
        }
    }

    /**
     * Up to 150 ms passes and up to 300 ms is a WARNING. No connection means no measure: FAILURE.
     */
    QosSteps.Result checkLatency() {
        if (!connected || latency > 300)
            return QosSteps.Result.FAILURE;
        return latency > 150 ? QosSteps.Result.WARNING : QosSteps.Result.SUCCESS;
    }

    /**
     * A DONE step is the worse of its two checks; Result lists its values from best to worst.
     */
    @Override
    QosSteps.Result evaluate() {
        switch (getState()) {
            case DONE:
                QosSteps.Result network = checkNetwork();
                QosSteps.Result latency = checkLatency();
                return network.compareTo(latency) > 0 ? network : latency;
            case ABORTED:
                return QosSteps.Result.FAILURE;
            default:
                return QosSteps.Result.UNDEFINED;
        }
    }
}
