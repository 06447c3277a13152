/*
 * Turns workout progress into spoken sentences. announceProgress builds distance, speed and pace
 * phrases from string resources, and formatDuration supplies the time phrase. speak then queues
 * the whole sentence on the shared TextToSpeech engine. Every word comes from the Context's
 * resources, so the spoken language follows the app's strings.
 */
package app.voice;

import app.format.SessionInfo;

import android.content.Context;
import android.media.AudioManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import app.text.StringUtils;

import com.obtania.android.R;

import java.util.HashMap;

public class SpeechAnnouncer {

    public TextToSpeech tts;
    public Context context;

    public SpeechAnnouncer(Context context, TextToSpeech tts) {
        this.context = context;
        this.tts = tts;
        // Pitch is set once here and applies to every later utterance from this engine.
        this.tts.setPitch(1.1f);
    }

    public void speak(String what) {
        HashMap<String, String> myHashAlarm = new HashMap<String, String>();
        // Routes speech to the alarm audio stream. QUEUE_ADD appends after any utterance still
        // playing instead of cutting it off.
        myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_ALARM));
        if (tts != null) {
            tts.speak(what, TextToSpeech.QUEUE_ADD, myHashAlarm);
        } else {
            Log.e(SpeechAnnouncer.class.getName(), "TTS is null");
        }
    }

    /**
     * Distance is treated as meters and speed as meters per second, which the /1000 and *3.6
     * factors below assume.
     */
    public void announceProgress(float distance, long duration, float speed) {
        String distanceText = "";
        String speedText;
        String paceText = "";

        if (distance >= 1000f) {
            int kilometers = (int) Math.floor(distance / 1000f);
            if (kilometers > 1) {
                distanceText += new StringBuilder().append(kilometers).append(" ").append(context.getString(R.string.tts_kilometers)).append(" ").toString();
            } else if (kilometers == 1) {
                distanceText += new StringBuilder().append(kilometers).append(" ").append(context.getString(R.string.tts_kilometer)).append(" ").toString();
            }
        }

        float meters = distance % 1000;

        if (meters != 0) {
            if (meters == 1) {
                distanceText += new StringBuilder().append(" ").append("1 ").append(context.getString(R.string.tts_meter)).append(" ").toString();
            } else {
                // Trace for 2350.7: the kilometer step gave 2, and the remainder 350.7 is neither
                // 0 nor 1. This branch therefore speaks (int)2350.7 % 1000 = 350 meters, since the
                // cast binds before the modulo.
                distanceText +=new StringBuilder().append(" ").append((int) distance % 1000).append(" ").append(context.getString(R.string.tts_meters)).append(" ").toString();
            }
        } else {
            distanceText += " ";
        }

        String durationText = formatDuration(duration);
        speedText = new StringBuilder().append(Math.round(speed * 3.6)).append(" ").append(context.getString(R.string.tts_kilometer_per_hour)).append(" ").toString();

        // Skipped at zero speed, where 1000 / 0 would give an infinite pace. At 2.5 m/s, 150
        // meters per minute yields 6.67 minutes per kilometer, and the speed text above reads
        // round(9.0) = 9.
        if (speed != 0) {
            float meterPerMinute = 60.0f * speed;
            paceText = SessionInfo.formatPace(1000.0f / meterPerMinute, false);
            paceText = new StringBuilder().append(context.getString(R.string.tts_avg_pace_label)).append(" ").append(paceText).append(" ").append(context.getString(R.string.tts_minute_per_kilometer)).append(".").toString();
        }

        String announcement = new StringBuilder().append(context.getString(R.string.tts_travelled))
                .append(" ").append(distanceText).append(" ").append(context.getString(R.string.tts_in))
                .append(" ").append(durationText).append(". ").append(context.getString(R.string.tts_avg_speed_label))
                .append(" ").append(speedText).append(". ").toString();

        announcement = StringUtils.concat(announcement, paceText);

        Log.d(SpeechAnnouncer.class.getName(), "Speaking: " + announcement);

        speak(announcement);
    }

    /**
     * Duration is in milliseconds: 3725000 gives 5 seconds, 62 % 60 = 2 minutes and 1 hour. The
     * hour phrase appears only when hours is above zero, but minutes and seconds are always
     * spoken, even as 0. A value of exactly 1 picks the singular word.
     */
    public final String formatDuration(long duration) {
        String durationString = "";
        String secondsText;
        String minutesText;
        String hoursText;

        // Seconds and minutes are computed on the duration truncated to int
        int seconds = ((int) duration / 1000) % 60;
        int minutes = ((int) duration / (1000 * 60)) % 60;
        // Long division here, so hours escapes the int truncation used for seconds and minutes.
        // Math.floor leaves the whole quotient unchanged.
        int hours = (int) Math.floor(duration / (1000 * 60 * 60));

        if (seconds == 1) {
            secondsText = new StringBuilder().append(seconds).append(" ").append(context.getString(R.string.tts_second)).append(" ").toString();
        } else {
            secondsText = new StringBuilder().append(seconds).append(" ").append(context.getString(R.string.tts_seconds)).append(" ").toString();
        }

        if (minutes == 1) {
            minutesText = new StringBuilder().append(minutes).append(" ").append(context.getString(R.string.tts_minute)).append(" ").toString();
        } else {
            minutesText = new StringBuilder().append(minutes).append(" ").append(context.getString(R.string.tts_minutes)).append(" ").toString();
        }

        if (hours > 0) {
            if (hours == 1) {
                hoursText = new StringBuilder().append(hours).append(" ").append(context.getString(R.string.tts_hour)).append(" ").toString();
            } else {
                hoursText = new StringBuilder().append(hours).append(" ").append(context.getString(R.string.tts_hours)).append(" ").toString();
            }

            durationString += hoursText;
        }

        durationString += " " + minutesText + " " + secondsText;

        return durationString;
    }
}
