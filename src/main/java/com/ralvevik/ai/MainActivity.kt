/*
 * Provides the shared look of the screens: fixed colors, a button gradient, a condensed bold
 * numeral face, a set of line icons and a text composable that fits itself to one line. `icon`
 * turns SVG path strings into 24-unit vectors once, when the file's top-level values are first
 * initialized, and every caller reuses those same objects. `FitText` measures its text off-screen
 * before drawing it, so the `Text` it emits is already at the chosen size.
 */
package com.ralvevik.ai

import android.app.Activity
import android.graphics.Typeface
import android.net.VpnService
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ── Design tokens ────────────────────────────────────────────────────────────
private val Page      = Color(0xFFF3F6FB)
private val Ink       = Color(0xFF14213D)
private val Muted     = Color(0xFF6F7A90)
private val Rule = Color(0xFFDDE3EC)
private val Blue      = Color(0xFF1559EE)
private val Signal    = Color(0xFF0E9A4B)
private val Amber     = Color(0xFFB86E00)
private val Gold  = Color(0xFFFFE08A)
private val SwitchGreen = Color(0xFF4F9954)
/**
 * The colors run from the first stop at the top to the second at the bottom, in list order.
 */
private val ButtonFill = Brush.verticalGradient(
    listOf(Color(0xFF6DB2FF), Color(0xFF2F72F5))
)

// Condensed bold face for numerals.
private val Num = FontFamily(Typeface.create("sans-serif-condensed", Typeface.BOLD))

// Builds a 24x24 icon from SVG path strings, stroked by default or filled when requested.
private fun icon(d: Array<String>, filled: Boolean = false): ImageVector {
    // The viewport matches the 24dp default size, so one path unit maps to one dp.
    val b = ImageVector.Builder(defaultWidth = 24.dp, defaultHeight = 24.dp, viewportWidth = 24f, viewportHeight = 24f)
    // Each string becomes its own path in one vector. When `filled` is true the stroke is null, so
    // the 2-unit line width has no visible effect.
    d.forEach { p ->
        b.addPath(PathParser().parsePathString(p).toNodes(),
            fill = if (filled) SolidColor(Color.Black) else null,
            stroke = if (filled) null else SolidColor(Color.Black),
            strokeLineWidth = 2f, strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round)
    }
    return b.build()
}
/**
 * Each icon is a top-level value, built once and shared rather than rebuilt on every
 * recomposition.
 */
private val IcGlobe = icon(arrayOf("M22 12a10 10 0 1 1-20 0 10 10 0 0 1 20 0z", "M12 2a14.5 14.5 0 0 0 0 20 14.5 14.5 0 0 0 0-20", "M2 12h20"))
private val IcCheck = icon(arrayOf("M5 12.5l4.5 4.5L19 7.5"))
private val IcPaste = icon(arrayOf("M9 3.5h6v3H9z", "M9 5H6.5A1.5 1.5 0 0 0 5 6.5v13A1.5 1.5 0 0 0 6.5 21h11a1.5 1.5 0 0 0 1.5-1.5v-13A1.5 1.5 0 0 0 17.5 5H15", "M9 12h6M9 16h4"))
private val IcPulse  = icon(arrayOf("M2 12h4l3-8 6 16 3-8h4"))
private val IcChevron = icon(arrayOf("m9 18 6-6-6-6"))
private val IcClock   = icon(arrayOf("M22 12a10 10 0 1 1-20 0 10 10 0 0 1 20 0z", "M12 6v6l4 2"))
private val IcRenew = icon(arrayOf("M3 12a9 9 0 1 0 2.64-6.36L3 8.3", "M3 3.5v4.8h4.8", "M12 7.5V12l3 2"))
private val IcCalendar = icon(arrayOf("M5 4h14a2 2 0 0 1 2 2v14a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2V6a2 2 0 0 1 2-2z", "M16 2v4", "M8 2v4", "M3 10h18"))

// Single-line text that shrinks its font size in 0.5sp steps until it fits the available width.
@Composable
private fun FitText(
    text: String,
    maxSize: TextUnit,
    color: Color,
    fontFamily: FontFamily? = null,
    fontWeight: FontWeight? = null,
) {
    val measurer = rememberTextMeasurer()
    val base = LocalTextStyle.current
    BoxWithConstraints {
        // Both this width and the measured width are in pixels. An unbounded width lets the first
        // size pass at once.
        val maxWidth = constraints.maxWidth
        var size = maxSize.value
        // Each failed try drops the size by 0.5sp, and the loop stops once the size reaches 8sp.
        // For example, text that is too wide at 20sp but fits at 18sp is measured at 20, 19.5, 19,
        // 18.5 and 18. A `maxSize` of 8sp or less skips measuring altogether.
        while (size > 8f) {
            // This style matches the final one except for color, which does not change width, so
            // the measured width predicts the drawn width.
            val style = base.merge(TextStyle(fontSize = size.sp, fontWeight = fontWeight, fontFamily = fontFamily))
            val width = measurer.measure(text, style, softWrap = false, maxLines = 1).size.width
            if (width <= maxWidth) break
            size -= 0.5f
        }
        Text(
            text = text,
            softWrap = false,
            maxLines = 1,
            style = base.merge(TextStyle(
                color = color,
                fontSize = size.sp,
                fontWeight = fontWeight,
                fontFamily = fontFamily,
            )),
        )
    }
}

/**
 * The launcher screen, also opened by the service's notification: the two lines, the selected line's
 * activation or plan and renewal, the connect switch, and while connected the exit test card.
 */
class MainActivity : ComponentActivity() {
    /** The plan that waits for the user's VPN consent. */
    private var consentFor: Plan? = null
    private val consent = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        val plan = consentFor
        consentFor = null
        if (r.resultCode == Activity.RESULT_OK && plan != null) connect(plan)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        App.load(this)
        setContent { Screen(App.state) }
    }

    private fun connect(plan: Plan) {
        App.state.busy = true
        RalvevikVpnService.start(this, plan)
    }

    /** On asks for consent first when the system wants it; off stops the tunnel. */
    private fun toggle(on: Boolean, plan: Plan?) {
        if (!on) RalvevikVpnService.stop(this)
        else if (plan != null) {
            val ask = VpnService.prepare(this)
            if (ask == null) connect(plan) else {
                consentFor = plan
                consent.launch(ask)
            }
        }
    }

    @Composable
    private fun Screen(s: UiState) {
        Column(
            Modifier.fillMaxSize().background(Page).verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Image(painterResource(R.drawable.logo_mark), null, Modifier.size(40.dp))
                Spacer(Modifier.width(10.dp))
                Text("Ralvevik", color = Ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                for (l in LINES) LineChoice(s, l)
            }
            LineCard(s, s.sel)
            ConnectCard(s)
            if (s.running) ExitCard(s)
            if (s.message.isNotEmpty()) Text(s.message, color = Signal)
        }
    }

    @Composable
    private fun RowScope.LineChoice(s: UiState, line: String) {
        val selected = s.sel == line
        val ink = if (selected) Color.White else Ink
        Row(
            Modifier.weight(1f).clip(RoundedCornerShape(14.dp)).background(if (selected) Blue else Color.White)
                .border(1.dp, if (selected) Blue else Rule, RoundedCornerShape(14.dp))
                .selectable(selected, role = Role.Tab) { s.sel = line }.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(painterResource(if (line == "sub") R.drawable.art_rocket else R.drawable.art_house), null,
                Modifier.size(28.dp))
            Spacer(Modifier.width(8.dp))
            Column(Modifier.weight(1f)) {
                FitText(lineName(line), 15.sp, ink, fontWeight = FontWeight.SemiBold)
                if (s.plans[line] != null) Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(IcCheck, null, Modifier.size(14.dp), tint = if (selected) Gold else Signal)
                    Text("已激活", color = if (selected) Gold else Signal, fontSize = 12.sp)
                }
            }
            Icon(IcChevron, null, Modifier.size(18.dp), tint = if (selected) Color.White else Muted)
        }
    }

    @Composable
    private fun LineCard(s: UiState, line: String) {
        val plan = s.plans[line]
        Column(Card, verticalArrangement = Arrangement.spacedBy(12.dp)) {
            if (plan == null) {
                var code by rememberSaveable(line) { mutableStateOf("") }
                val clipboard = LocalClipboardManager.current
                Heading(R.drawable.art_ticket, "输入${lineName(line)}激活码")
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(code, { code = it }, Modifier.weight(1f), enabled = !s.busy, singleLine = true,
                        placeholder = { Text("激活码") })
                    IconButton({ clipboard.getText()?.let { code = it.text.trim() } }, enabled = !s.busy) {
                        Icon(IcPaste, "粘贴", tint = Blue)
                    }
                }
                GradientButton("激活", !s.busy) { App.activate(this@MainActivity, line, code) }
            } else {
                var card by rememberSaveable(line) { mutableStateOf("") }
                Heading(R.drawable.art_flag, null) { FitText(plan.planName, 18.sp, Ink, fontWeight = FontWeight.Bold) }
                Fact(IcGlobe, "地区") { Text(plan.region, color = Ink) }
                Fact(IcCalendar, "到期") { Text(App.day(plan.expiresAt), color = Ink) }
                Fact(IcClock, "剩余") {
                    Text(App.daysLeft(plan.expiresAt), Modifier.background(Gold, RoundedCornerShape(8.dp))
                        .padding(horizontal = 8.dp, vertical = 2.dp), color = Ink, fontFamily = Num)
                }
                OutlinedTextField(card, { card = it }, Modifier.fillMaxWidth(), enabled = !s.busy, singleLine = true,
                    placeholder = { Text("续时码") })
                GradientButton("续时", !s.busy, IcRenew) { App.renew(this@MainActivity, line, card) { card = "" } }
            }
            s.errors[line]?.let { Text(it, color = Amber) }
        }
    }

    @Composable
    private fun ConnectCard(s: UiState) {
        Row(Card, verticalAlignment = Alignment.CenterVertically) {
            Image(painterResource(R.drawable.art_bolt), null, Modifier.size(32.dp))
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(if (s.running) "已连接" else "未连接", color = if (s.running) Signal else Muted,
                    fontWeight = FontWeight.SemiBold)
                Text(lineName(s.line ?: s.sel), color = Muted, fontSize = 13.sp)
            }
            Switch(s.running, { toggle(it, s.plans[s.sel]) }, enabled = !s.busy && (s.running || s.plans[s.sel] != null),
                colors = SwitchDefaults.colors(checkedTrackColor = SwitchGreen))
        }
    }

    @Composable
    private fun ExitCard(s: UiState) {
        Column(Card, verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Heading(R.drawable.art_globe, "出口 IP") { FitText(s.exitIp.ifEmpty { "检测中…" }, 16.sp, Ink, Num) }
            Heading(R.drawable.art_sky, "出口地区") { Text(s.exitRegion.ifEmpty { "--" }, color = Ink) }
            Fact(IcPulse, "延迟", Blue) {
                Text(when { s.latency < 0 -> "失败"; s.latency == 0 -> "--"; else -> "${s.latency} ms" },
                    color = if (s.latency < 0) Amber else Signal, fontFamily = Num)
            }
            GradientButton("测试", !s.testing) { App.test() }
        }
    }
}

private val Card = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color.White)
    .border(1.dp, Rule, RoundedCornerShape(16.dp)).padding(16.dp)

// An art image, an optional label and, at the end, the value.
@Composable
private fun Heading(art: Int, label: String?, value: @Composable () -> Unit = {}) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Image(painterResource(art), null, Modifier.size(28.dp))
        Spacer(Modifier.width(10.dp))
        if (label != null) Text(label, color = Ink, fontWeight = FontWeight.SemiBold)
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.End) { value() }
    }
}

@Composable
private fun Fact(icon: ImageVector, label: String, tint: Color = Muted, value: @Composable () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(18.dp), tint = tint)
        Text("  $label", color = Muted, modifier = Modifier.weight(1f))
        value()
    }
}

@Composable
private fun GradientButton(text: String, enabled: Boolean, icon: ImageVector? = null, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().height(48.dp).clip(RoundedCornerShape(12.dp))
            .background(if (enabled) ButtonFill else SolidColor(Rule))
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) Icon(icon, null, Modifier.padding(end = 4.dp).size(18.dp), tint = Color.White)
        Text(text, color = if (enabled) Color.White else Muted, fontWeight = FontWeight.SemiBold)
    }
}
