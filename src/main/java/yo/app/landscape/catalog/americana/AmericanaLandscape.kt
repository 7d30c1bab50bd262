package yo.app.landscape.catalog.americana

import rs.lib.mp.atlas.DisplayObjectContainer
import yo.app.landscape.catalog.NativeLandscape
import yo.app.landscape.catalog.NativeLandscapeView
import yo.lib.gl.effects.flag.FlagPart

class AmericanaLandscape : NativeLandscape() {
    /** The foot of the flag pole, a third across, on the land (in front of it once it is in). */
    private val yard = DisplayObjectContainer()

    override fun doInit() {
        super.doInit()
        val view = getView() as NativeLandscapeView
        // The yard goes in only after the land, so it lies in front of it.
        view.landTask.onFinishSignal.once { view.addChild(yard) }
        view.addPart(FlagPart("flag", 200f).apply { vectorTopY = -60f; vectorHeight = 20f }, yard)
    }

    override fun doLayout() {
        super.doLayout()
        // A view of 1080x1920 puts the pole's foot at (360, 1536).
        yard.setPosition(width / 3, height * 0.8f)
    }
}
