package uk.co.talridor.rantcell.freeapppro.common

import android.app.Activity
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import org.achartengine.ChartFactory
import org.achartengine.chart.AbstractChart
import org.achartengine.chart.CombinedXYChart
import org.achartengine.model.CategorySeries
import org.achartengine.model.XYMultipleSeriesDataset
import org.achartengine.renderer.DefaultRenderer
import org.achartengine.renderer.SimpleSeriesRenderer
import org.achartengine.renderer.XYMultipleSeriesRenderer
import org.achartengine.renderer.XYSeriesRenderer
import org.achartengine.tools.FitZoom
import uk.co.talridor.rantcell.freeapppro.common.service.Database
import uk.co.talridor.rantcell.freeapppro.common.utils.Utils

class ResultsData(private val mActivity: Activity) {

    private companion object {
        const val TEXT_SIZE = 15f
    }

    private fun getStreamChartForTimeValues(result: Database.StreamTestResult.StreamResult,
                                            renderer: XYMultipleSeriesRenderer): AbstractChart? {
        val titles = intArrayOf(R.string.stream_title_1, R.string.stream_title_2,
                R.string.stream_title_3)
        val colours = intArrayOf(R.color.playedtime, R.color.BufferedTime,
                R.color.LoadedTime)

        // An empty result produces no chart, and the caller receives null.
        if (result.iterations.size == 0) {
            return null
        }
        val dataset = XYMultipleSeriesDataset()
        var rdr: XYSeriesRenderer
        // The series are added buffered, then loaded, then played. Each renderer is added right
        // after its series, so the renderer's index lines up with its dataset series. Titles and
        // colours are picked by the matching array index instead of following the order of the
        // arrays.
        dataset.addSeries(getStreamXYSeriesBufferedTime(result, getString(titles[1])))
        rdr = XYSeriesRenderer()
        rdr.setColor(getColor(colours[1]))
        rdr.setFillPoints(true)
        rdr.setLineWidth(0.5f)
        rdr.setChartValuesTextAlign(Paint.Align.RIGHT)
        rdr.setChartValuesTextSize(TEXT_SIZE)
        renderer.addSeriesRenderer(rdr)

        dataset.addSeries(getStreamXYSeriesLoadedTime(result, getString(titles[2])))
        rdr = XYSeriesRenderer()
        rdr.setColor(getColor(colours[2]))
        rdr.setFillPoints(true)
        rdr.setLineWidth(0.5f)
        rdr.setChartValuesTextAlign(Paint.Align.RIGHT)
        rdr.setChartValuesTextSize(TEXT_SIZE)
        renderer.addSeriesRenderer(rdr)
        dataset.addSeries(getStreamXYSeriesPlayedTime(result, getString(titles[0])))
        rdr = XYSeriesRenderer()
        rdr.setColor(getColor(colours[0]))
        rdr.setFillPoints(true)
        rdr.setLineWidth(0.5f)
        rdr.setChartValuesTextAlign(Paint.Align.RIGHT)
        rdr.setChartValuesTextSize(TEXT_SIZE)
        renderer.addSeriesRenderer(rdr)
        // There is one chart type per series added above, three in total. This array must grow or
        // shrink together with the dataset.
        val types = arrayOf("Bar", "Bar", "Bar")
        renderer.setXTitle(getString(R.string.streamiterations))
        // The label count is capped at two fewer than the number of iterations, so few iterations
        // do not crowd the axis. With 1 iteration the value becomes -1, which is passed through
        // unchanged.
        renderer.setXLabels(Math.min(renderer.getXLabels() - 1, result.iterations.size - 2))
        renderer.setBarSpacing(3.0)
        val margins = renderer.getMargins()
        // These are margins from the renderer passed in, so the caller's renderer is changed in
        // place. Calling this twice with the same renderer adds 6 again each time and appends more
        // series renderers.
        margins[1] += 6
        // The bottom margin is set to fit the legend text, so legend entries are not clipped.
        margins[2] = (renderer.getLegendTextSize() + 1).toInt()
        renderer.setMargins(margins)
        val chart = CombinedXYChart(dataset, renderer, types)
        // FitZoom is applied once after the chart is built, so that the visible range covers all
        // the bars.
        val zoom = FitZoom(chart)
        zoom.apply()
        return chart
    }

    private fun getStreamChartForResolutionValues(result: Database.StreamTestResult.StreamResult,
                                                  renderer: XYMultipleSeriesRenderer): AbstractChart? {
        val titles = intArrayOf(R.string.stream_title_1_res, R.string.stream_title_2_res,
                R.string.stream_title_3_res, R.string.stream_title_4_res,
                R.string.stream_title_5_res, R.string.stream_title_6_res)
        val colours = intArrayOf(R.color.small, R.color.medium,
                R.color.normal, R.color.hd, R.color.xhd, R.color.xxhd)

        // An empty result produces no chart, and the caller receives null.
        if (result.iterations.size == 0) {
            return null
        }
        val dataset = XYMultipleSeriesDataset()
        var rdr: XYSeriesRenderer
        // The six resolution series are added from smallest to largest. Each one is followed by
        // its renderer, which keeps the series and renderer indexes aligned.
        dataset.addSeries(getStreamXYSeriessmallResolution(result, getString(titles[0])))
        rdr = XYSeriesRenderer()
        rdr.setColor(getColor(colours[0]))
        rdr.setFillPoints(true)
        rdr.setLineWidth(0.5f)
        rdr.setChartValuesTextAlign(Paint.Align.RIGHT)
        rdr.setChartValuesTextSize(TEXT_SIZE)
        renderer.addSeriesRenderer(rdr)

        dataset.addSeries(getStreamXYSeriesmediumResolution(result, getString(titles[1])))
        rdr = XYSeriesRenderer()
        rdr.setColor(getColor(colours[1]))
        rdr.setFillPoints(true)
        rdr.setLineWidth(0.5f)
        rdr.setChartValuesTextAlign(Paint.Align.RIGHT)
        rdr.setChartValuesTextSize(TEXT_SIZE)
        renderer.addSeriesRenderer(rdr)
        dataset.addSeries(getStreamXYSeriesnormalResolution(result, getString(titles[2])))
        rdr = XYSeriesRenderer()
        rdr.setColor(getColor(colours[2]))
        rdr.setFillPoints(true)
        rdr.setLineWidth(0.5f)
        rdr.setChartValuesTextAlign(Paint.Align.RIGHT)
        rdr.setChartValuesTextSize(TEXT_SIZE)
        renderer.addSeriesRenderer(rdr)
        dataset.addSeries(getStreamXYSerieshdResolution(result, getString(titles[3])))
        rdr = XYSeriesRenderer()
        rdr.setColor(getColor(colours[3]))
        rdr.setFillPoints(true)
        rdr.setLineWidth(0.5f)
        rdr.setChartValuesTextAlign(Paint.Align.RIGHT)
        rdr.setChartValuesTextSize(TEXT_SIZE)
        renderer.addSeriesRenderer(rdr)
        dataset.addSeries(getStreamXYSeriesxhdResolution(result, getString(titles[4])))
        rdr = XYSeriesRenderer()
        rdr.setColor(getColor(colours[4]))
        rdr.setFillPoints(true)
        rdr.setLineWidth(0.5f)
        rdr.setChartValuesTextAlign(Paint.Align.RIGHT)
        rdr.setChartValuesTextSize(TEXT_SIZE)
        renderer.addSeriesRenderer(rdr)
        dataset.addSeries(getStreamXYSeriesxxhdResolution(result, getString(titles[5])))
        rdr = XYSeriesRenderer()
        rdr.setColor(getColor(colours[5]))
        rdr.setFillPoints(true)
        rdr.setLineWidth(0.5f)
        rdr.setChartValuesTextAlign(Paint.Align.RIGHT)
        rdr.setChartValuesTextSize(TEXT_SIZE)
        renderer.addSeriesRenderer(rdr)
        // There are six bar types, one for each resolution series added above.
        val types = arrayOf("Bar", "Bar", "Bar", "Bar", "Bar", "Bar")
        renderer.setXTitle(getString(R.string.streamiterations))
        renderer.setXLabels(Math.min(renderer.getXLabels() - 1, result.iterations.size - 2))
        renderer.setBarSpacing(3.0)
        val margins = renderer.getMargins()
        margins[1] += 6
        margins[2] = (renderer.getLegendTextSize() + 1).toInt()
        renderer.setMargins(margins)
        val chart = CombinedXYChart(dataset, renderer, types)
        val zoom = FitZoom(chart)
        zoom.apply()
        return chart
    }

    /**
     * Creates the Stream Pie Charts single result
     */
    private fun getStreamTimePieChart(iteration: Database.StreamTestResult.StreamResult.StreamTestIteration): View {

        var formats: Array<String>
        var colors: IntArray

        // Each time is converted from milliseconds to whole seconds by integer division, so 1999
        // ms shows as 1 in the pie label. The zero check gives the same result as plain division
        // and only spells out the empty case.
        val totalTime = if (iteration.totalTime != 0L)
            iteration.totalTime / 1000
        else
            0L

        val bufferedTime = if (iteration.lagtime != 0L)
            iteration.lagtime / 1000
        else
            0L

        val loadedTime = if (iteration.loadtime != 0L)
            iteration.loadtime / 1000
        else
            0L

        val launchTime = if (iteration.launchtime != 0L)
            iteration.launchtime / 1000
        else
            0L

        // without a buffered time (lagtime == 0) the wb formats are used
        val values: LongArray
        // The number of values must match the string array chosen here. The buffered case needs
        // four formats and the other case needs three, because formats[idx] is indexed in step
        // with values.
        if (iteration.lagtime != 0L) {
            values = longArrayOf(totalTime, loadedTime, bufferedTime, launchTime)
            // Chart variables
            colors = intArrayOf(Color.BLUE, Color.YELLOW, Color.RED, Color.GREEN) // colours
            formats = getResources().getStringArray(R.array.stream_result_formats) // formats
        } else {
            values = longArrayOf(totalTime, loadedTime, launchTime)
            // Chart variables
            colors = intArrayOf(Color.BLUE, Color.YELLOW, Color.GREEN) // colours
            formats = getResources().getStringArray(R.array.streamwb_result_formats) // formats
        }
        // create the pie chart
        val series = CategorySeries("")
        val renderer = DefaultRenderer()
        // update chart for each value entered
        for (idx in values.indices) {
            series.add(String.format(formats[idx], values[idx]), values[idx].toDouble())
            val r = SimpleSeriesRenderer()
            r.setColor(colors[idx])
            renderer.addSeriesRenderer(r)
        }
        // These settings make the pie static inside a scrolling container: it starts at 90
        // degrees, has no panning or zoom, and shows no legend. Each slice label already carries
        // its formatted value.
        renderer.setStartAngle(90f)
        renderer.setInScroll(true)
        renderer.setPanEnabled(false)
        renderer.setZoomEnabled(false)
        renderer.setShowLegend(false)

        val timepieChart = ChartFactory.getPieChartView(mActivity, series, renderer)
        // create the linear layout view
        val layout = getLayoutInflater().inflate(R.layout.results_stream_pie_single, null) as LinearLayout
        // add the chart to layout
        layout.addView(timepieChart, 4,
                ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        getDimension(R.dimen.streampiechart_height)))
        //
        // Now for resolution results
        //
        val res240l = iteration.res240
        val res360l = iteration.res360
        val res480l = iteration.res480
        val res720l = iteration.res720
        val res1080l = iteration.res1080
        val resHl = iteration.resHigh
        val resarray = longArrayOf(res240l, res360l, res480l, res720l, res1080l, resHl)// resarray
        // Chart variables
        colors = intArrayOf(Color.RED, Color.YELLOW, Color.GREEN,
                Color.BLUE, Color.MAGENTA, Color.WHITE) // colours
        formats = getResources().getStringArray(R.array.stream_resoultion_formats) // formats
        // create the pie chart
        val respieSeries = CategorySeries("")
        val resrenderer = DefaultRenderer()

        // update chart for each value entered

        for (idx in 0..5) {
            respieSeries.add(String.format(formats[idx], resarray[idx]),

                    resarray[idx].toDouble())
            val r = SimpleSeriesRenderer()
            r.setColor(colors[idx])
            resrenderer.addSeriesRenderer(r)
        }
        // These use the same static, legend-free settings as the time pie above.
        resrenderer.setStartAngle(90f)
        resrenderer.setInScroll(true)
        resrenderer.setPanEnabled(false)
        resrenderer.setZoomEnabled(false)
        resrenderer.setShowLegend(false)


        val resolutionpieChart = ChartFactory.getPieChartView(mActivity, respieSeries, resrenderer)

        // The resolution pie is added only if at least one resolution count is non-zero. An
        // all-zero series would produce a chart with nothing to draw, and the layout keeps its
        // placeholder at index 7 instead.
        if (res240l != 0L || res360l != 0L || res480l != 0L || res720l != 0L
                || res1080l != 0L || resHl != 0L) {
            layout.addView(resolutionpieChart, 7,
                    ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            getDimension(R.dimen.streampiechart_height)))
        }
        //
        // Used for the text/TextViews that show detailed result statistics.
        //
        if (iteration.totalTime != 0L) {
            // The text views use floating division instead, so 1999 ms is shown as "1.999secs".
            // The zero case writes "0.0Secs", which is capitalised differently from the non-zero
            // text.
            Utils.setTextViewText(layout, R.id.stream_elapsed, "${iteration.totalTime / 1000.0f}secs")
        } else {
            Utils.setTextViewText(layout, R.id.stream_elapsed, "0.0Secs")
        }
        if (iteration.lagtime != 0L) {
            Utils.setTextViewText(layout, R.id.stream_buffered, "${iteration.lagtime / 1000.0f}secs")
        } else {
            Utils.setTextViewText(layout, R.id.stream_buffered, "0.0Secs")
        }
        if (iteration.loadtime != 0L) {
            Utils.setTextViewText(layout, R.id.stream_loaded, "${iteration.loadtime / 1000.0f}secs")
        } else {
            Utils.setTextViewText(layout, R.id.stream_loaded, "0.0Secs")
        }
        if (iteration.launchtime != 0L) {
            Utils.setTextViewText(layout, R.id.stream_launch, "${iteration.launchtime / 1000.0f}secs")
        } else {
            Utils.setTextViewText(layout, R.id.stream_launch, "0.0Secs")
        }
        // resolution text updates
        val resTotal = (iteration.res240 + iteration.res360 + iteration.res480 + iteration.res720 + iteration.res1080 + iteration.resHigh).toFloat()
        if (iteration.res240 != 0L) {
            // resTotal cannot be zero here: this branch runs only when res240 is non-zero, so the
            // sum is at least that value (assuming non-negative counts). Example: res240 = 30 and
            // the rest summing to 90 gives resTotal = 120 and "25.00%".
            Utils.setTextViewText(layout, R.id.small_res, String.format("%.2f", res240l * 100 / resTotal) + '%')
        } else {
            Utils.setTextViewText(layout, R.id.small_res, "0.0%")
        }
        if (iteration.res360 != 0L) {
            Utils.setTextViewText(layout, R.id.medium_res, String.format("%.2f", res360l * 100 / resTotal) + '%')

        } else {
            Utils.setTextViewText(layout, R.id.medium_res, "0.0%")
        }
        if (iteration.res480 != 0L) {
            Utils.setTextViewText(layout, R.id.normal_res, String.format("%.2f", res480l * 100 / resTotal) + '%')
        } else {
            Utils.setTextViewText(layout, R.id.normal_res, "0.0%")
        }
        if (iteration.res720 != 0L) {
            Utils.setTextViewText(layout, R.id.hd_res, String.format("%.2f", res720l * 100 / resTotal) + '%')

        } else {
            Utils.setTextViewText(layout, R.id.hd_res, "0.0%")
        }
        if (iteration.res1080 != 0L) {
            Utils.setTextViewText(layout, R.id.xhd_res, String.format("%.2f", res1080l * 100 / resTotal) + '%')

        } else {
            Utils.setTextViewText(layout, R.id.xhd_res, "0.0%")
        }
        if (iteration.resHigh != 0L) {
            Utils.setTextViewText(layout, R.id.xxhd_res, String.format("%.2f", resHl * 100 / resTotal) + '%')

        } else {
            Utils.setTextViewText(layout, R.id.xxhd_res, "0.0%")
        }
        // rating bar

        Utils.setRatingBar(layout, R.id.ratingBar, 0)

        // The bar is reset to 0 first, so any rating string other than the three listed leaves it
        // empty.
        when (iteration.perfomanceRatingString) {
            "Good" -> Utils.setRatingBar(layout, R.id.ratingBar, 3)
            "Fair" -> Utils.setRatingBar(layout, R.id.ratingBar, 2)
            "Poor" -> Utils.setRatingBar(layout, R.id.ratingBar, 1)
        }
        return layout
    }
}
