/*
 * Accumulates call quality indicators, each holding a local and a remote integer score, and grades
 * them. Once the step is DONE, evaluate scores each side over all stored indicators as mean minus
 * population standard deviation. It maps the rounded score to SUCCESS at 7 or more, WARNING at 5
 * or more and FAILURE otherwise, then returns the worse of the two sides. localResult and
 * remoteResult grade only the newest indicator instead. The state comes from the start, abort and
 * finish calls inherited from QosStep.
 */
package com.lanmezo.extras.qos;

import java.util.ArrayList;
import java.util.List;

import net.midanex.sdk.Call;

class CallQualityStep extends QosStep {

    /**
     * Cap used by isFull and spareSlots, and also the list's starting capacity. addIndicator does
     * not check it, so callers must consult isFull themselves.
     */
    private final static int MAX_TARGET = 60;

    private final List<Call.QualityIndicator> indicators = new ArrayList<>(MAX_TARGET);

    /**
     * Population form: [6, 8] has mean 7 and variance (1 + 1) / 2 = 1, so its deviation is 1.
     */
    private static double standardDeviation(int[] array) {
        if (array.length == 0)
            return 0;
        return Math.sqrt(variance(array, mean(array)));
    }

    private static double variance(int[] array, double mean) {
        if (array.length == 0)
            return 0;

        double sum = 0;
        for (int value : array) {
            sum += (value - mean) * (value - mean);
        }
        return sum / array.length;
    }

    private static double mean(int[] array) {
        // An empty array yields 0 rather than dividing 0 by 0, which would give NaN. An empty
        // score then grades as FAILURE.
        if (array.length == 0)
            return 0;

        double sum = 0;
        for (int value : array) {
            sum += value;
        }
        return sum / array.length;
    }

    @Override
    QosSteps.Result evaluate() {
        switch(getState()) {
            case DONE:
                if (getState() != QosSteps.State.DONE)
                    return QosSteps.Result.UNDEFINED;

                QosSteps.Result localQuality = localQuality();
                QosSteps.Result remoteQuality = remoteQuality();
                // The worst side wins: local SUCCESS with remote WARNING yields WARNING.
                if (localQuality == QosSteps.Result.FAILURE ||
                        remoteQuality == QosSteps.Result.FAILURE)
                    return QosSteps.Result.FAILURE;
                if (localQuality == QosSteps.Result.WARNING ||
                        remoteQuality == QosSteps.Result.WARNING)
                    return QosSteps.Result.WARNING;
                return QosSteps.Result.SUCCESS;
            case ABORTED:
                return QosSteps.Result.FAILURE;
            default:
		        return QosSteps.Result.UNDEFINED;
        }
    }

	void addIndicator(Call.QualityIndicator indicator) {
		indicators.add(indicator);
	}

	int spareSlots() {
		// Integer division truncates: 20 stored gives (60 - 20) / 2 = 20, and 59 stored gives 0.
		// Past the cap the result can turn negative, so 62 stored gives -1.
		return (MAX_TARGET - indicators.size() )/ 2;
	}

	boolean isFull() {
		return indicators.size() >= MAX_TARGET;
	}

    Call.QualityIndicator lastIndicator() {
        return indicators.isEmpty() ? null : indicators.get(indicators.size() - 1);
    }

    int lastLocal() {
        Call.QualityIndicator indicator = lastIndicator();
        // Returns -1 when nothing is stored, which qualityOf grades as FAILURE.
        return indicator != null ? indicator.local : -1;
    }

	QosSteps.Result localResult() {
		return qualityOf(lastLocal());
	}

    int lastRemote() {
        Call.QualityIndicator indicator = lastIndicator();
        return indicator != null ? indicator.remote : -1;
    }

	QosSteps.Result remoteResult() {
		return qualityOf(lastRemote());
	}

	double localScore() {
		int[] local = new int[indicators.size()];
		for (int i = 0; i < indicators.size(); i++)
			local[i] = indicators.get(i).local;

		// Spread lowers the score: [10, 4] has mean 7 and deviation 3, giving 4 and FAILURE, while
		// [8, 8, 8] gives 8 and SUCCESS.
		return mean(local) - standardDeviation(local);
	}

	QosSteps.Result localQuality() {
		return qualityOfScore(localScore());
	}

	double remoteScore() {
		int[] remote = new int[indicators.size()];
		for (int i = 0; i < indicators.size(); i++)
			remote[i] = indicators.get(i).remote;

		return mean(remote) - standardDeviation(remote);
	}

	QosSteps.Result remoteQuality() {
		return qualityOfScore(remoteScore());
	}

	private QosSteps.Result qualityOfScore(double score) {
        // Math.round rounds halves up, so 6.5 counts as 7 and 4.5 counts as 5.
        if (Math.round(score) >= 7)
            return QosSteps.Result.SUCCESS;
        if (Math.round(score) >= 5)
            return QosSteps.Result.WARNING;
        return QosSteps.Result.FAILURE;
	}

	static QosSteps.Result qualityOf(int score) {
        if (score >= 7)
            return QosSteps.Result.SUCCESS;
        if (score >= 5)
            return QosSteps.Result.WARNING;
        return QosSteps.Result.FAILURE;
	}


}
