/*
 * Hosts a Compose speedometer dial inside a Fragment and shows one speed or latency reading with
 * its label and units. The reading arrives through fragment arguments and is read into plain
 * fields in onCreateView. A lifecycle coroutine polls a shared preference every 300 ms, logs the
 * result to a cache file, and zeroes those fields while no test runs. SpeedTestScreen snaps a
 * remembered Animatable to a dial fraction computed by startAnimation and passes the result down.
 * SpeedIndicator stacks the canvas dial (tick marks first, then glowing arcs) under a centred text
 * readout.
 */
package uk.co.talridor.rantcell.freeapppro.common.fragment

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.util.Calendar
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlin.math.floor
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import uk.co.talridor.rantcell.freeapppro.common.Launcher_Activity
import uk.co.talridor.rantcell.freeapppro.common.R
import uk.co.talridor.rantcell.freeapppro.common.service.CampaignConfig
import uk.co.talridor.rantcell.freeapppro.common.ui.theme.ComposeSpeedTestTheme
import uk.co.talridor.rantcell.freeapppro.common.ui.theme.lightColor
import uk.co.talridor.rantcell.freeapppro.common.ui.theme.purple200
import uk.co.talridor.rantcell.freeapppro.common.ui.theme.purple500
import uk.co.talridor.rantcell.freeapppro.common.ui.theme.purpleGradient
import uk.co.talridor.rantcell.freeapppro.common.ui.theme.teal200
import uk.co.talridor.rantcell.freeapppro.common.ui.theme.teal500
import uk.co.talridor.rantcell.freeapppro.common.ui.theme.tealGradient

/**
 * Requires its host activity to implement SpeedTestListener; onAttach enforces this.
 */
class SpeedometerFragment : Fragment() {
    /**
     * Set in onAttach and cleared in onDetach, so it is non-null only while the fragment is
     * attached.
     */
    var speedTestListener: SpeedTestListener? = null

    /**
     * Raw reading in the units given by units; it is shown as text and mapped to a dial fraction
     * by startAnimation.
     */
    private var speed: Double = 0.0

    private var label: String = "LATENCY"
    private var iconResId: Int = R.drawable.downloadnew
    private var units:String= "mbps"
    var mIsAborted=false
    /**
     * Created in onCreateView and handed to onStartSpeedTest, so it must not be read before the
     * view is created.
     */
    lateinit var mNewConfig: CampaignConfig


    /**
     * Bundle keys shared by newInstance (writer) and onCreateView (reader); renaming one side
     * silently drops that argument.
     */
    companion object {
        private const val ARG_SPEED_VALUE = "speed_value"
        private const val ARG_LABEL = "label"
        private const val ARG_ICON_RES_ID = "icon_res_id"
        private const val ARG_UNITS = "units"

        /**
         * Packs the four display values into the arguments Bundle, so they are restored when the
         * system recreates the fragment.
         */
        @JvmStatic
        fun newInstance(speed: Double, lable:String, iconResId:Int, units:String): SpeedometerFragment {
            val fragment = SpeedometerFragment()
            val args = Bundle()
            args.putDouble(ARG_SPEED_VALUE, speed)
            args.putString(ARG_LABEL, lable)
            args.putInt(ARG_ICON_RES_ID, iconResId)
            args.putString(ARG_UNITS, units)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Throws if the host is not a SpeedTestListener, so a wrong host fails at attach time rather
     * than later.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is SpeedTestListener) {
            speedTestListener = context
        } else {
            throw RuntimeException("$context must implement SpeedTestListener")
        }
    }

    /**
     * Only inflates the layout and copies the arguments into fields; the Compose content is
     * attached in onViewCreated.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_speedo_meter, container, false)

        // Bundle.getDouble yields 0.0 for a missing key, so a fragment built without newInstance
        // shows zero.
        speed = arguments?.getDouble(ARG_SPEED_VALUE) ?: 0.0
         label = arguments?.getString(ARG_LABEL) ?: "LATENCY"
        Log.d("SpeedTestCheckk", "Received label: $label")

        iconResId = arguments?.getInt(ARG_ICON_RES_ID, R.drawable.downloadnew) ?: R.drawable.downloadnew
        // A missing units argument falls back to "ms", not to the field's initial "mbps".
        units = arguments?.getString(ARG_UNITS)   ?: "ms"
        // Uses the application context, so the config does not hold on to the activity.
        mNewConfig = CampaignConfig(requireContext().applicationContext)
        Log.d("SpeedTestCheck", "Retrieved Speed in Fragment: $speed")
        Log.d("SpeedTestCheckkk", "Retrieved unit in Fragment: $units")

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        var isTestRunning = false
        val sharedPreferences = context?.let { PreferenceManager.getDefaultSharedPreferences(it) }

        // Runs until the fragment's view is destroyed; delay is the cancellation point that
        // ends the loop.
        viewLifecycleOwner.lifecycleScope.launch {
            while (true) {
                isTestRunning = sharedPreferences?.getBoolean("testRunningStatusnew", false) ?: false

                // Appends one line to the log file on every pass, about three times a second.
                writeToFile("SpeedometerFragment: isTestRunning:${isTestRunning}")

                // When the preference reads false or is absent, the reading is reset to a zero
                // latency display.
                if (!isTestRunning) {
                    speed = 0.0
                    label = "LATENCY"
                    units = "ms"
                }

                Log.d("TestStatus", "Test Running: $isTestRunning")
                delay(300)
            }
        }

        val composeView: ComposeView = view.findViewById(R.id.compose_view)
        // speed, label, iconResId and units are read as plain fields when this lambda runs. They
        // are not Compose state, so assigning them later does not by itself schedule a
        // recomposition.
        composeView.setContent {
            ComposeSpeedTestTheme {
                // This lambda, which starts the test through the host, becomes SpeedTestScreen's
                // onClick parameter.
                SpeedTestScreen(speed, label, iconResId, units) {
                    speedTestListener?.onStartSpeedTest(mNewConfig) // Start the test
                }
            }
        }
    }

    /**
     * Bridges the raw target speed to the dial: the LaunchedEffect converts it to a fraction, and
     * the readout shows the unconverted number.
     */
    @Composable
    fun SpeedTestScreen(targetSpeed: Double, lable: String, iconResId: Int, units:String, onClick: () -> Unit) {

        Log.d("DebugLifecycle", "Recomposition Triggered!")

        // remember keeps the same Animatable across recompositions, so each new target moves from
        // the last shown position instead of restarting at 0.
        val animateSpeed = remember { Animatable(0f) }
        val lastValue = remember { mutableStateOf(0f) }
        val coroutineScope = rememberCoroutineScope()
        // Keyed on the float speed, so the effect reruns only when the displayed value changes,
        // not on every recomposition.
        LaunchedEffect(key1 = targetSpeed.toFloat()) {
            Log.d("Flickeringissue", "Starting animation with target speed: $targetSpeed")
            lastValue.value = targetSpeed.toFloat()
            Log.d("Flickeringissue", "lastvalue: ${lastValue.value}")

            // Launched in the composition's remembered scope, so the snap is not tied to this
            // LaunchedEffect run.
            coroutineScope.launch {
                startAnimation(animateSpeed, targetSpeed.toFloat())
            }
        }
        // toUiState builds the UiState whose arcValue drives the arc and tick drawing.
        val state = animateSpeed.toUiState(targetSpeed.toFloat())
        Log.d("Animationvaluecheck", "Animation value: ${animateSpeed.value}, Target speed: $targetSpeed")
        Log.d("DebugLifecycle", "Animation Instance: ${animateSpeed.hashCode()}, Value: ${animateSpeed.value}")

        // speedAngle receives the raw speed, not a dial fraction; SpeedValue prints it with two
        // decimals.
        SpeedIndicator(state = state, speedAngle = targetSpeed.toFloat(), onClick = {
            Log.d("SpeedvalueCheck", "InSpeedIndicator:${targetSpeed.toFloat()}")
        }, lable = lable, iconResId = iconResId, units=units)
    }



    /**
     * Layers the canvas dial and the text readout in a square Box, so the dial's height always
     * equals the available width.
     */
    @Composable
    private fun SpeedIndicator(state: UiState, speedAngle: Float, onClick: () -> Unit, lable: String, iconResId: Int, units: String) {
        // 600 dp smallest width is the common tablet threshold.
        val isTablet = LocalConfiguration.current.smallestScreenWidthDp >= 600
        Box(
            modifier = Modifier.fillMaxWidth().aspectRatio(1f),
            contentAlignment = Alignment.BottomCenter
        ) {
            // Passes a 240° sweep and the fragment's label field, not the lable parameter, so arc
            // colours follow the field.
            CircularSpeedIndicator(state.arcValue,240f, label, isTablet)
            SpeedValue(speedAngle,label,iconResId, units, requireContext())

        }
    }


    /**
     * Draws ticks before arcs, so the progress arc paints over any tick it overlaps. The 40 dp
     * padding keeps the wide glow strokes inside the canvas.
     */
    @Composable
    fun CircularSpeedIndicator(
        value: Float,
        angle: Float,
        label: String,
        isTablet: Boolean
    ) {
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .padding(40.dp)
        ) {
            drawLinesWithLabels(this, value, angle)
            drawArcs(this, value, angle, label)
        }
    }

    /**
     * Angles run clockwise from 3 o'clock, so a startAngle of 270 - maxValue/2 centres the arc on
     * 12 o'clock. With maxValue 240 the arc starts at 150° and reaches 30° when progress is 1.
     * progress above 1 would sweep past that end.
     */
    fun drawArcs(
        drawScope: DrawScope, progress: Float, maxValue: Float, label: String
    ) {
        Log.d("Drawarc","progress:${progress}")
        // The 50 px inset on every side, together with the size reduced by 100, keeps the arc
        // square and concentric with the canvas.
        val topLeft = Offset(50f,50f)
        val arcSize = Size(drawScope.size.width - 100f, drawScope.size.height - 100f)
        val checkk=label.equals("UPLOAD", ignoreCase = true)
        Log.d("checkkk", "Check: $checkk")
        // A case-insensitive "UPLOAD" selects purple; every other label, including download and
        // latency, uses teal.
        val color120 = if (label.equals("UPLOAD", ignoreCase = true)) purple200  else teal200
        // Apply Blur Effect (Outer Glow)
        for (i in 0..20) {
            // 21 passes draw halos. At i=0 the stroke is 80+20*20=480 px with alpha 0; at i=20 it
            // is 80 px with alpha 20/900≈0.022. The widest strokes are the faintest, so the glow
            // fades outward.
            drawScope.drawArc(
                color = color120.copy(alpha = i / 900f),
                startAngle = 270 - maxValue / 2,
                sweepAngle = progress * maxValue,
                useCenter = false, topLeft = topLeft, size = arcSize,
                style = Stroke(width = 80f + (20 - i) * 20, cap = StrokeCap.Round)
            )
        }
        // Stroke Layer
        val color1 = if (label.equals("UPLOAD", ignoreCase = true)) purple500  else teal500
        // At 86 px this solid stroke is 3 px wider on each side than the 80 px gradient drawn over
        // it, leaving a thin solid rim.
        drawScope.drawArc(
            color = color1,
            startAngle = 270 - maxValue / 2,
            sweepAngle = progress * maxValue,
            useCenter = false, topLeft = topLeft,
            size = arcSize,
            style = Stroke(width = 86f,  cap = StrokeCap.Round)
        )
        // Gradient Layer
        val gradient = if (label.equals("UPLOAD", ignoreCase = true)) purpleGradient  else tealGradient
        drawScope.drawArc(
            brush = gradient,
            startAngle = 270 - maxValue / 2,
            sweepAngle = progress * maxValue,
            useCenter = false, topLeft = topLeft, size = arcSize,
            style = Stroke(width = 80f, cap = StrokeCap.Round)
        )
    }
    /**
     * Draws tick marks by rotating the canvas about its centre once per tick and drawing the same
     * rectangle at the left edge. Only the first and last ticks can carry text.
     */
    fun drawLinesWithLabels(
        drawScope: DrawScope,
        progress: Float,
        maxValue: Float,
        numberOfLines: Int = 55,
        labels: List<Int> = listOf(
            0, 5, 10, 25, 50, 100, 150, 175, 200, 225, 500, 5000
        )
    ) {
        // With the defaults, 240/55 ≈ 4.36° between ticks.
        val angleGap = maxValue / numberOfLines.toFloat()
        // (180-240)/2 = -30°. Rotating the 9 o'clock rectangle by -30° puts tick 0 at 150°, and
        // tick 55 lands at -30+240 = 210°, i.e. 30°. Both match the ends of drawArcs.
        val startAngle = (180 - maxValue) / 2
        // Ticks are drawn only for the part of the dial not yet covered by the progress arc
        val loopStart = if (progress == 0f) 0 else floor(numberOfLines * progress).toInt() + 1
        // 55 / 11 = 5, so every fifth tick (0, 5, …, 55) maps to labels[0..11].
        val labelStep = numberOfLines / (labels.size - 1)
        // Example: progress 0.5 gives loopStart floor(27.5)+1 = 28, so ticks 28..55 are drawn. The
        // "0" text (tick 0) therefore appears only at progress 0, and "5000" (tick 55) only while
        // progress is below 1.
        for (i in loopStart..numberOfLines) {
            val rotatedAngle = startAngle + i * angleGap
            val center = drawScope.center
            // Each tick's rotation is saved and undone in the finally block, so rotations never
            // add up across iterations.
            drawScope.drawContext.canvas.save()
            try {
                drawScope.drawContext.transform.apply {
                    // Compose rotation is clockwise in degrees, matching drawArc's angle
                    // direction.
                    rotate(rotatedAngle, center)
                }
                // 75×80 px block whose vertical centre is on the canvas mid-line, 10 px in from
                // the left edge, before rotation.
                drawScope.drawRect(
                    color = lightColor,
                    topLeft = Offset(
                        10f, (drawScope.size.height /2) - 40f
                    ),
                    size = Size(75f,80f)
                )
                if (i % labelStep == 0) {
                    val labelIndex = i / labelStep
                    val value = labels.getOrNull(labelIndex)
                    // Of the twelve scale values only the end points are written. The intermediate
                    // entries only determine which ticks count as labelled.
                    if (value == 0 || value == 5000) {
                        val textOffset = when (value) {
                            0 -> Offset(105f, (drawScope.size.height /2) + 20f)
                            else -> Offset(115f, (drawScope.size.height /2) - 20f)
                        }
                        val textPaint = android.graphics.Paint().apply {
                            color = android.graphics.Color.WHITE
                            textSize = 20f
                            textAlign = android.graphics.Paint.Align.CENTER
                        }

                        // Rotate for "5000" only
                        if (value == 5000) {
                            // Tick 55 sits under a 210° rotation, which would leave its text
                            // upside down; the extra 180° about the text point turns it upright.
                            drawScope.drawContext.canvas.nativeCanvas.save()
                            drawScope.drawContext.canvas.nativeCanvas.rotate(
                                180f, textOffset.x, textOffset.y
                            )
                        }

                        // Draws through the platform Canvas because it takes an
                        // android.graphics.Paint for text.
                        drawScope.drawContext.canvas.nativeCanvas.drawText(
                            value.toString(),
                            textOffset.x,
                            textOffset.y,
                            textPaint
                        )

                        if (value == 5000) {
                            drawScope.drawContext.canvas.nativeCanvas.restore() // restore after 5000
                        }
                    }
                }
            } finally {
                // Undoes this tick's save even if drawing throws, keeping the canvas stack
                // balanced for later draws.
                drawScope.drawContext.canvas.restore()
            }
        }
    }

    /**
     * Appends a timestamped message to RantcellLogs.txt in the external cache directory. It opens
     * and closes the file on every call, and only IOException is caught.
     */
    fun writeToFile(message: String) {
        try {
            val cacheDir2 = requireContext().externalCacheDir
            // Nothing is written when the directory is missing or not writable.
            if (cacheDir2 != null && cacheDir2.canWrite()) {
                val logFile = File(cacheDir2, "RantcellLogs.txt")
                val logWriter = FileWriter(logFile, true)
                // Replaces the static writer held by Launcher_Activity, so any other code using
                // that field shares this writer and sees it closed below.
                Launcher_Activity.out = BufferedWriter(logWriter)
                val cal: Calendar = Calendar.getInstance()
                // Calendar.MONTH is zero-based, hence +1.
                val mon = cal[Calendar.MONTH] + 1
                val year = cal[Calendar.YEAR]
                // Uses a 12-hour clock where HOUR 0 is shown as 12 and AM_PM 0 means AM. Minutes
                // and seconds are not zero-padded, so 9:05:07 is written as 9:5:7.
                try {
                    Launcher_Activity.out.write("Logged at" + cal[Calendar.DATE] + "/" + mon + "/" + year + "- Time :" + (if (cal[Calendar.HOUR] == 0) 12 else cal[Calendar.HOUR]) + ":" + cal[Calendar.MINUTE] + ":" + cal[Calendar.SECOND] + " :" + (if (cal[Calendar.AM_PM] == 0) "AM" else "PM") + "\n" + message + "\n")
                } finally {
                    Launcher_Activity.out.close()
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
        /**
         * Column centres the label caption, the value and the units caption. String.format follows
         * the default locale, so the decimal separator may be a comma.
         */
        @Composable
        fun SpeedValue(value: Float, label: String, iconResId: Int,units:String,context: Context) {
            // Two decimals, e.g. 7.5 becomes "7.50".
            val sv = String.format("%.2f",value)
            Log.d("SpeedTestCheck", "sv: + $sv")
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Row(
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = label,
                        color = androidx.compose.ui.graphics.Color.White,
                        style = MaterialTheme.typography.caption,
                    )
                }
                Text(
                    text = sv,
                    color = androidx.compose.ui.graphics.Color.White,
                    fontSize = 45.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = units,
                    color = androidx.compose.ui.graphics.Color.White,
                    style = MaterialTheme.typography.caption,
                )
            }
        }


    private var isAnimating = false
        /**
         * Converts a raw speed to a dial fraction in globalProgress and snaps the Animatable to it
         * without animating. Readings of 3 or less take fixed small fractions; the rest go through
         * the scale search.
         */
        suspend fun startAnimation(animation: Animatable<Float, AnimationVector1D>, targetValue: Float) {
            // Readings above 0 and up to 3 get fixed fractions of 0.010, 0.020 or 0.030. Zero,
            // negative values and readings above 3 use the scale below.
            if (targetValue > 2f && targetValue <= 3f) {
                globalProgress = 0.030f
            } else if (targetValue > 1f && targetValue <= 2f) {
                globalProgress = 0.020f
            } else if (targetValue > 0f && targetValue <= 1f) {
                globalProgress = 0.010f
            } else {
                // Readings above 5000 are treated as 5000, which maps to a fraction of 1.0.
                val clampedSpeed = targetValue.coerceAtMost(5000f)
                val speedRanges = listOf(0, 5, 10, 25, 50, 100, 150, 175, 200, 225, 500, 5000)
                val angleStep = 270f / (speedRanges.size - 1)

                // Find the range the speed is in
                var prevSpeed = 0
                var nextSpeed = 0
                // Finds the first pair of adjacent scale values that contains the speed. Each of
                // the 11 gaps gets an equal share of the dial, whatever its numeric width.
                for (i in 1 until speedRanges.size) {
                    if (clampedSpeed >= speedRanges[i - 1] && clampedSpeed <= speedRanges[i]) {
                        prevSpeed = speedRanges[i - 1]
                        nextSpeed = speedRanges[i]
                        break
                    }
                }

                // Linear interpolation between the two nearest speed values
                val lerpFraction = if (nextSpeed > prevSpeed) {
                    (clampedSpeed - prevSpeed) / (nextSpeed - prevSpeed).toFloat()
                } else {
                    // Reached only when no bracket was found, such as for a negative reading,
                    // which then maps to 0.
                    0f
                }

                // Calculate the final angle
                globalProgress =
                    speedRanges.indexOf(prevSpeed) * angleStep + lerpFraction * angleStep

                // The 270 cancels out, so the result is (bracket index + fraction)/11. Example: 75
                // lies in 50..100 at index 4 with fraction 0.5, giving 4.5/11 ≈ 0.409.
                globalProgress /= 270f

                // For scale readings, a change under 0.05 of the dial leaves the Animatable where
                // it is. The fixed-fraction branches always snap.
                if (abs(animation.value - globalProgress) < 0.05f) {
                    Log.d("startAnimation", "Skipping animation due to minimal change")
                    return
                }
            }
            try {
                // Catching CancellationException lets startAnimation return normally if the snap
                // is cancelled.
                animation.snapTo(targetValue = globalProgress)
            } catch (e: CancellationException) {
            }
        }

    /**
     * Fragment-level result of the latest startAnimation call, read by snapTo immediately after it
     * is computed.
     */
    var globalProgress = 0f
    /**
     * Drops the host reference so the detached fragment does not keep the activity reachable.
     */
    override fun onDetach() {
        super.onDetach()
        speedTestListener = null
    }

    /**
     * Callbacks the host activity must provide; onStartSpeedTest receives the CampaignConfig built
     * in onCreateView.
     */
    interface SpeedTestListener {
        fun onStartSpeedTest(mNewConfig: CampaignConfig)
        fun onStopSpeedTest()
    }
}
