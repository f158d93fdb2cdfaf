/*
 * Static helpers that reshape sample arrays. Most of them cut a run of frames out of a float
 * transform and fit it into a double array: copied as is, repeated, looped around its loudest
 * parts, or centred with zeros, sized either by sampleSize or by the TARGET_BINS value read from
 * Settings on each use. Values can be weighted by getWindowedValue's raised-cosine factor, and the
 * other methods downsample, decimate, smooth or reshape amplitudes. No state is kept between
 * calls, but zeroPad, adjustZeroPoint and transformToDescendingAmplitudeSample change the array
 * they are given.
 */
package fm.mystage.mytranscription.util;

import fm.mystage.mytranscription.config.Settings;

import java.util.ArrayList;
import java.util.List;

public class SampleModifier {
    /**
     * Same extraction as the six-argument extractFramesToTransform, with no sign flip and no
     * window weighting, so values are copied as they are.
     */
    public static double[] extractUnwindowedFramesToTransform(int startFrame, float windowSize, float[] transform, int sampleSize) {
        return extractFramesToTransform(startFrame, windowSize, transform, sampleSize, false, false);
	}

    /**
     * Windowed variant: each copied value is weighted by its position in the output, not its index
     * in transform.
     */
    public static double[] extractFramesToTransform(int startFrame, float windowSize, float[] transform, int sampleSize) {
        return extractFramesToTransform(startFrame, windowSize, transform, sampleSize, false, true);
	}

    public static double[] extractMultifiedFramesToTransform(int startFrame, float windowSize, float[] transform, int sampleSize) {
        return extractMultifiedFramesToTransform(startFrame, windowSize, transform, sampleSize, false);
	}

    public static double[] extractMultifiedFramesToTransformSimple(int startFrame, float windowSize, float[] transform, int sampleSize) {
        return extractMultifiedFramesToTransformSimple(startFrame, windowSize, transform, sampleSize, false);
	}

    public static double[] extractZeroPaddedFramesToTransform(int startFrame, float windowSize, float[] transform, int sampleSize) {
        return extractZeroPaddedFramesToTransform(startFrame, windowSize, transform, sampleSize, false);
	}

    /**
     * Returns sampleSize values; if transform ends before startFrame + sampleSize the rest stay 0,
     * e.g. length 5, startFrame 3, sampleSize 4 gives [t3, t4, 0, 0] before weighting. absolute
     * flips negatives before the window is applied.
     */
    public static double[] extractFramesToTransform(int startFrame, float windowSize, float[] transform, int sampleSize, boolean absolute, boolean windowed) {
        double[] extracted = new double[sampleSize];
        int i = 0;
        int j = 0;

        for (float f : transform) {
            if (absolute && f < 0) {
                f *= -1;
            }

            // Copying starts at the frame at startFrame; e.g. startFrame 3 copies transform[3]
            // onward.
            if (i >= startFrame) {
                // Stopping once sampleSize values are written keeps j inside extracted.
                if (j == sampleSize) {
                    break;
                }

                extracted[j] = windowed ? getWindowedValue(f, j, windowSize) : f;
                j++;
            }

            i++;
        }

        return extracted;
    }

    public static double[] downsample(double[] sample) {
        // Averages adjacent pairs, halving the length; with an odd length the last value is
        // dropped, e.g. [1, 3, 5, 7, 9] gives [2, 6].
        double[] resampled = new double[sample.length / 2];
        int j = 0;

        for (int i = 0; i < resampled.length; i++) {
            j = i * 2;
            resampled[i] = (sample[j + 1] + sample[j]) /2;
        }

        return resampled;
    }

    /**
     * Repeats the same sampleSize frames TARGET_BINS / sampleSize times (integer division), so
     * TARGET_BINS 8 and sampleSize 3 fill indices 0..5 and leave 6 and 7 at 0. Frames past the end
     * of transform read as 0, and the window index runs over the whole output instead of
     * restarting per copy.
     */
    public static double[] extractMultifiedFramesToTransformSimple(int startFrame, float windowSize, float[] transform, int sampleSize, boolean absolute) {
        double[] extracted = new double[Settings.getInt("TARGET_BINS")];
        int i = 0;
        int j = 0;
        float f;
        int transformLength = transform.length;

        while (i < Settings.getInt("TARGET_BINS") / sampleSize) {
            for (j = startFrame; j < startFrame + sampleSize; j++) {
                f = (transformLength > j) ? transform[j] : 0;

                if (absolute && f < 0) {
                    f *= -1;
                }

                extracted[i * sampleSize + j - startFrame] = getWindowedValue(f, i * sampleSize + j - startFrame, windowSize);
            }

            i++;
        }

        return extracted;
    }

    public static double[] extractMultifiedFramesToTransform(int startFrame, float windowSize, float[] transform, int sampleSize, boolean absolute) {
        double[] extracted = new double[Settings.getInt("TARGET_BINS")];
        int i = 0;
        int j = 0;
        // transform must reach startFrame + sampleSize - 1 or this copy throws.
        float[] subsample = new float[sampleSize];

        for (i = 0; i < sampleSize; i++) {
            subsample[i] = transform[startFrame + i];
        }
        
        
        // The trimming path needs sampleSize / 4 + 500 to be at most sampleSize so both 500-frame
        // searches stay inside subsample.
        if (Settings.getInt("TARGET_BINS") - sampleSize > 0) {
            // find the loudest frame in the 500 frames after the first quarter
            int firstFrame = sampleSize / 4;
            int start = 0;

            for (i = firstFrame; i < firstFrame + 500; i++) {
                // start == 0 lets the first index visited win; later indices replace it only when
                // strictly larger, so ties keep the earlier frame.
                start = (start == 0 || subsample[start] < subsample[i]) ? i : start;
            }
            
            // find the loudest frame in the 500 frames before the last quarter
            int last = sampleSize - firstFrame;
            int finish = 0;

            for (i = last - 500; i < last; i++) {
                finish = (finish == 0 || subsample[finish] < subsample[i]) ? i : finish;
            }

            // finish must lie after start: a negative range makes the allocation throw, and a
            // range of 0 leaves trimmed empty for the reads below.
            int range = finish - start;
            float[] trimmed = new float[range];

            j = 0;
            for (i = start; i < finish; i++) {
                boolean atStart = j < 100;

                // Within the first 100 copied frames, values above subsample[finish] are clipped
                // down to it.
                trimmed[j] = atStart && (subsample[i] > subsample[finish]) ? subsample[finish] : subsample[i];
                j++;
            }

            int m = 0;

            for (i = 0; i < Settings.getInt("TARGET_BINS"); i++) {
                // Output before start copies subsample unchanged; from start on it loops trimmed
                // until TARGET_BINS entries are filled.
                if (i < start) {
                    extracted[i] = subsample[i];
                }
                else {
                    // m advances before each read, so the loop plays trimmed[1] to trimmed[range -
                    // 1] and then wraps to trimmed[0]; range 3 yields 1, 2, 0, 1, 2, 0 and so on.
                    if (m < range - 1) {
                        m++;
                    }
                    else {
                        m = 0;
                    }

                    if (i < Settings.getInt("TARGET_BINS")) {
                        extracted[i] = trimmed[m];
                    }
                }
            }
        }
        else {
            // Reached when sampleSize >= TARGET_BINS; copies TARGET_BINS frames from startFrame.
            for (i = 0; i < Settings.getInt("TARGET_BINS"); i++) {
                extracted[i] = transform[startFrame + i];
            }
        }      

        return extracted;
    }

    /**
     * Centres sampleSize weighted frames inside a TARGET_BINS output; with odd padding the extra
     * zero goes on the right, e.g. padding 3 gives one leading and two trailing zeros.
     */
    public static double[] extractZeroPaddedFramesToTransform(int startFrame, float windowSize, float[] transform, int sampleSize, boolean absolute) {
        double[] extracted = new double[Settings.getInt("TARGET_BINS")];
        int j = -1;
        float f;
        int padding = Settings.getInt("TARGET_BINS") - sampleSize;

        if(padding == 0) {
          return extractFramesToTransform(startFrame, windowSize, transform, sampleSize, absolute, true);
        }
        
        for (int i = 0; i < Settings.getInt("TARGET_BINS"); i++) {
            // j always equals i, so the window index is the output position, counting the leading
            // zeros.
            j++;
            
            // Values outside the centred band stay 0. E.g. TARGET_BINS 8, sampleSize 4: padding 4,
            // so i = 0, 1, 6, 7 are zeroed and i = 2..5 filled from transform[startFrame..+3].
            if (i < padding/2 || i >= padding/2 + sampleSize) {
                extracted[i] = 0;
            }
            else {
                f = transform[startFrame + i - padding/2];

                if (absolute && f < 0) {
                    f *= -1;
                }

                extracted[j] = getWindowedValue(f, j, windowSize);
            }
        }

        return extracted;
    }

    /**
     * Picks values at an integer step of sample.length / sampleLength, e.g. 10 values to 4 gives
     * step 2 and indices 0, 2, 4, 6; if sampleLength exceeds sample.length the step is 0 and every
     * entry is sample[0].
     */
    public static double[] convertToLowerResolution(double[] sample, int sampleLength) {
        double[] convertedSample = new double[sampleLength];

        for (int i = 0; i < sampleLength; i++) {
            convertedSample[i] = sample[sample.length / sampleLength * i];
        }

        return convertedSample;
    }

    public static double[] getWindowedSample(double[] sample, float windowSize) {
        double[] windowedSample = new double[sample.length];

        for (int i = 0; i < sample.length; i++) {
            windowedSample[i] = getWindowedValue(sample[i], i, windowSize);
        }

        return windowedSample;
    }

    /**
     * The factor repeats every 2 * windowSize indices: it is 1.07672 - 0.92328 = 0.15344 at index
     * 0, rises to 2.0 at index windowSize and falls back to 0.15344 at 2 * windowSize.
     */
    private static double getWindowedValue(double sampleValue, int index, float windowSize) {
        return sampleValue * (1.07672 - 0.92328 * (Math.cos(2 * Math.PI * index / (windowSize * 2))));
    }

    /**
     * Anchors strict local maxima and minima plus the first and last index, then replaces every
     * value with a straight line between consecutive anchors; points on a flat run are not
     * anchors. E.g. [0, 4, 2, 2, 6] anchors 0, 1 and 4, giving [0, 4, 4.67, 5.33, 6].
     */
    public static double[] smoothPeaks(double[] peaks) {
      double[] smoothedPeaks = new double[peaks.length];
      List<Integer> peakPositions = new ArrayList<Integer>();
      
      for(int i = 0; i < peaks.length; i++) {
        if(i > 0 && i + 1 < peaks.length) {
          if(peaks[i-1] < peaks[i] && peaks[i] > peaks[i+1]) {
            peakPositions.add(i);
          }
          else if(peaks[i-1] > peaks[i] && peaks[i] < peaks[i+1]) {
            peakPositions.add(i);
          }
        }
        else if(i == 0) {
          peakPositions.add(i);
        }
      }
      
      // An empty array throws here because peakPositions has no last element.
      if(peakPositions.get(peakPositions.size() - 1) < peaks.length -1) {
        peakPositions.add(peaks.length - 1);
      }
      
      int x1 = 0;
      int s = 0;
      double gradient = 0;
      
      // interpolate linearly between consecutive local extrema
      for(int i = 0; i < peakPositions.size(); i++) {
        // For the first anchor s is 0, so index x1 gets NaN (0 / 0); the next segment starts at
        // the same index and overwrites it.
        s = peakPositions.get(i) - x1;
        
        // Both branches draw the same line from peaks[x1] to the next anchor; each segment
        // rewrites its shared start index with peaks[x1].
        if(peaks[x1] > peaks[peakPositions.get(i)]) {
          gradient = (peaks[x1] - peaks[peakPositions.get(i)]);
          
          for(int j = 0; j <= s; j++) {
            smoothedPeaks[x1 + j] =  peaks[x1] - gradient / s * j;
          }
        }
        else {
          gradient = (peaks[peakPositions.get(i)] - peaks[x1]);
          
          for(int j = 0; j <= s; j++) {
            smoothedPeaks[x1 + j] = peaks[x1] + gradient / s * j;
          }
        }
        
        x1 = peakPositions.get(i);
      }
      
      return smoothedPeaks;
    }
    
    /**
     * Works in place and returns the same array, filling with the mean of the original values
     * rather than 0. Values are overwritten from the start until, past the first 5%, one rises
     * above the mean and a later one falls to or below it; from there the middle is kept. Past
     * 95%, overwriting resumes at the first value at or below the mean. Without such a drop before
     * 95%, the whole array becomes the mean.
     */
    public static double[] zeroPad(double[] peaks) {
      double avg = 0;
      
      for(int i = 0; i < peaks.length; i++) {
        avg += peaks[i];
      }
      
      avg /= peaks.length;
      boolean first = true;
      boolean start = false;
      
      for(int i = 0; i < peaks.length; i++) {
        if(i > (peaks.length * 0.05) && first && i < peaks.length * 0.95) {
          if(peaks[i] > avg && !start) {
            start = true;
          }
          
          if(start && peaks[i] <=avg) {
            first = false;
          }
        }
        else if(i > (peaks.length * 0.95) && !first) {
          if(peaks[i] > avg && !start) {
            start = true;
          }
          
          if(start && peaks[i] <= avg) {
            first = true;
          }
        }
        
        if(first) {
          peaks[i] = avg;
        }
      }
      
      return peaks;
    }
    
  /**
   * Subtracts the mean in place, so the values end up centred on 0.
   */
  public static double[] adjustZeroPoint(double[] values) {
    double averageValue = getAverageValue(values);

    for (int i = 0; i < values.length; i++) {
      values[i] -= averageValue;
    }

    return values;
  }

  /**
   * An empty array yields NaN, since 0.0 / 0 in double arithmetic is NaN.
   */
  public static double getAverageValue(double[] values) {
    double averageValue = 0;

    for (int i = 0; i < values.length; i++) {
      averageValue += values[i];
    }

    averageValue /= values.length;

    return averageValue;
  }

  /**
   * adjustZeroPoint works in place, so the caller's array is centred too; the result is a new
   * array scaled by the falling ramp (n - i) / n, e.g. n = 4 gives factors 1, 0.75, 0.5, 0.25.
   */
  public static double[] transformToDescendingAmplitudeSample(double[] values) {
    double[] strengthenedSample = adjustZeroPoint(values);

    double[] newValues = new double[strengthenedSample.length];

    for (int i = 0; i < newValues.length; i++) {
      Double j = new Double(strengthenedSample.length);
      newValues[i] = strengthenedSample[i] * ((j - i) / j);
    }

    return newValues;
  }
  
  /**
   * Finds the end of the first wave and tiles values[0..end] across an output of the same length,
   * e.g. end 3 gives v0, v1, v2, v3, v0, v1 and so on.
   */
  public static double[] multifyFirstWave(double[] values) {
    // Holds the peak index and value; starting at 0 it accepts only positive values that rise from
    // their predecessor, and if none is found the index stays 0 and every output equals values[0].
    double[] maxSample = new double[2];
    
    double[] newValues = new double[values.length];
    
    for(int i = 1; i < values.length; i++) {
      if(maxSample[1] < values[i] && values[i] > values[i-1]) {
        maxSample[0] = i;
        maxSample[1] = values[i];

        // Past index 200 the scan stops at the first new peak, or once more than 200 indices have
        // passed since the last one.
        if(i > 200) {
          break;
        }
      }
      else if(i > 200 && i - maxSample[0] > 200) {
        break;
      }
    }
    
    int i = 0;
    
    for(int j = 0; j < newValues.length; j++) {
      newValues[j] = values[i];
      
      if(i == maxSample[0]) {
        i = 0;
      }
      else {
        i++;
      }
    }
    
    return newValues;
  }
}
