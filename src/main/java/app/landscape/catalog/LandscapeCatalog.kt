/*
 * Holds the built-in landscapes as pairs of a landscape class and a JSON manifest string, and
 * turns one pair into a LandscapeInfo when asked. createLandscapeInfo parses the string, fills a
 * LandscapeManifest from it, takes the id from the same JSON and attaches the class. It then
 * applies extras for some ids and builds a local folder path from the id with its native prefix
 * removed. The two id helpers test for and strip that same prefix, and every manifest id shown
 * here begins with it.
 */
package app.landscape.catalog

import yo.app.landscape.catalog.airport.AirportLandscape
import yo.app.landscape.catalog.americana.AmericanaLandscape
import yo.app.landscape.catalog.water.WaterLandscape
import yo.app.landscape.catalog.pagoda.PagodaLandscape
import yo.app.landscape.catalog.seaside.SeasideLandscape
import yo.app.landscape.catalog.station.StationLandscape
import yo.app.landscape.catalog.town.TownLandscape
import yo.app.landscape.catalog.valley.ValleyLandscape
import yo.app.landscape.catalog.village.VillageLandscape
import yo.app.landscape.catalog.village2.Village2Landscape
import kotlinx.serialization.json.jsonObject
import yo.app.DrawableIds
import rs.lib.mp.json.JsonUtil.getString
import rs.lib.mp.json.JsonUtil.parseJson
import yo.lib.gl.stage.landscape.Landscape
import yo.lib.gl.stage.landscape.LandscapeInfo
import yo.lib.gl.stage.landscape.LandscapeManifest
import yo.lib.gl.stage.landscape.SkyLandscape

/**
 * Definitions of native landscapes.
 */
object LandscapeCatalog {

    /**
     * Returns the same array instance each time, so callers can still replace its elements.
     */
    val items: Array<CatalogItem>
        get() = landscapeItems

    /**
     * The manifest strings use unquoted keys, numbers written as strings and raw line breaks
     * inside about values, while the Water entry's water block quotes its keys and uses plain
     * numbers. Portrait and landscape blocks give a pivot and an undisclosed width in the same
     * pixel space as width and height. For example, Village pivots at x 420, y 960 on a 960 by 960
     * image. The Sky entry has neither block.
     */
    private val landscapeItems: Array<CatalogItem> = arrayOf(
            CatalogItem(VillageLandscape::class.java,
            """{name:"Village", type:"plugin", id:"com.yowindow.village",
   width:"960", height:"960", horizonLevel:"785",
	portrait:{
		pivot:{
			x:"420",
			y:"960"
		},
		undisclosedSize: {
			width:"540",
			height:"0"
		}
	},
about:"(C) Example Studio
Art: John Doe
Programming: Richard Roe"
}"""),
            CatalogItem(Village2Landscape::class.java,
            """{
    name:"Village2", 
    type:"plugin", 
    id:"com.yowindow.village2",
    width:"960", 
    height:"960", 
    horizonLevel:"602",
    yMinPan:"780",
	portrait:{
		pivot:{
			x:"420",
			y:"780"
		},
		undisclosedSize: {
			width:"500",
			height:"0"
		}
	},
    landscape:{
		pivot: {
			x: "420",
            y: "760"
        },
        undisclosedSize: {
            width:"960",
            height:"0"
        }
    },
about:"(C) Example Studio
Art: John Doe, Jane Roe
Programming: Richard Roe"
}"""),
            CatalogItem(TownLandscape::class.java,
            """{name: "Town", type: "plugin", id: "com.yowindow.town",
   width: "1200", height: "1200", horizonLevel: "852",
   hudConflictLevel : "731",
   about: "(C) Example Studio
Art: Mary Major, John Doe, Sam Sample
Programming: Richard Roe",
	portrait:{
		pivot:{
			x:"600",
			y:"1200"
		},
		undisclosedSize: {
			width:"800",
			height:"0"
		}
	}
}"""),
            CatalogItem(AmericanaLandscape::class.java,
            """{name: "Americana", type: "plugin", id: "com.yowindow.americana",
   width: "1200", height: "1200", horizonLevel: "815",
   hudConflictLevel : "731",
   about: "(C) Example Studio
Art: Art: Erika Mustermann, Tom T. Tester
Programming: Richard Roe",
	portrait:{
		pivot:{
			x:"600",
			y:"1200"
		},
		undisclosedSize: {
			width:"800",
			height:"0"
		}
	}
}"""),
            CatalogItem(StationLandscape::class.java,
            """{name: "Station", type: "plugin", id: "com.yowindow.station",
   width: "1200", height: "1200", horizonLevel: "860",
   hudConflictLevel : "740",
   about: "(C) Example Studio
Art: Erika Mustermann, Tom T. Tester
Programming: Richard Roe",
	portrait:{
		pivot:{
			x:"600",
			y:"1200"
		},
		undisclosedSize: {
			width:"800",
			height:"0"
		}
	}
}"""),
            CatalogItem(ValleyLandscape::class.java,
            """{name: "Valley", type: "plugin", id: "com.yowindow.valley",
   width: "960", height: "960", horizonLevel: "750",
   about: "(C) Example Studio
Art: John Doe, Chris Example
Programming: Richard Roe",
	portrait:{
		pivot:{
			x:"480",
			y:"960"
		},
		undisclosedSize: {
			width:"640",
			height:"0"
		}
	}
}"""),
            CatalogItem(SeasideLandscape::class.java,
            """{name: "Seaside", type: "plugin", id: "com.yowindow.seaside",
    width: "960", height: "960", horizonLevel: "715",
    about: "(C) Example Studio
Art: Chris Example, John Doe
Programming: Richard Roe",
	portrait:{
		pivot:{
			x:"480",
			y:"960"
		},
		undisclosedSize: {
			width:"640",
			height:"0"
		}
	}
}"""),
            CatalogItem(AirportLandscape::class.java,
            """{name: "Airport", type: "plugin", id: "com.yowindow.airport",
   width: "960", height: "960", horizonLevel: "806",
   about: "(C) Example Studio
Art: Mary Major, John Doe
Programming: Richard Roe",
	portrait:{
		pivot:{
			x:"480",
			y:"960"
		},
		undisclosedSize: {
			width:"640",
			height:"0"
		}
	}
}"""),
            CatalogItem(PagodaLandscape::class.java,
            """{name: "Pagoda", type: "plugin", id: "com.yowindow.oriental",
   width: "960", height: "960", horizonLevel: "795",
   about: "(C) Example Studio
Art: Mary Major, John Doe
Programming: Richard Roe",
	portrait:{
		pivot:{
			x:"480",
			y:"960"
		},
		undisclosedSize: {
			width:"640",
			height:"0"
		}
	}
}"""),
            CatalogItem(WaterLandscape::class.java,
            """
{
    name:"Water", 
    type:"plugin", 
    id:"com.yowindow.ocean",
    width:"960", 
    height:"200", 
    horizonLevel:"0",
    yMaxPan:"150",
    about:"(C) Example Studio",
	portrait:{
		pivot:{
			x:"480",
			y:"200"
		},
		undisclosedSize: {
			width:"400",
			height:"0"
		}
	},
	landscape:{
		pivot:{
			x:"480",
			y:"200"
		},
		undisclosedSize: {
			width:"960",
			height:"0"
		}
	},
    "water": {
        "type": "ocean",
        "horizonLevel": 0,
        "cameraAltitudeMeters": 10,
        "cameraFieldOfViewDegrees": 70,
        "reflectionShift": 0.0,
        "oceanFlowDirectionDegrees" : 0,
        "color":"#0d6ea6"
    }
}"""),
            CatalogItem(SkyLandscape::class.java,
            """{name: "Sky", type: "plugin", id: "com.yowindow.sky",
   width: "1280", height: "1280", horizonLevel: "1280",
   about: "(C) Example Studio
Art: John Doe
Programming: Richard Roe"
}""")
    )

    /**
     * Returns the part of a native id after its prefix, so the Station entry's id yields station.
     * Throws RuntimeException when the prefix occurs nowhere in fullId.
     */
    @JvmStatic
    fun getLandscapeIdWithoutPrefix(fullId: String): String {
        if (fullId.indexOf("com.yowindow.") == -1) {
            throw RuntimeException("fullId must start with native landscape prefix")
        }
        // 13 is the prefix's character count, so the cut assumes the prefix starts at index 0.
        return fullId.substring(13)
    }

    /**
     * True only when id is non-null and starts with the prefix at index 0. Null, and ids that
     * carry the prefix further in, give false.
     */
    @JvmStatic
    fun isNativeLandscapeId(id: String?): Boolean {
        return id != null && id.indexOf("com.yowindow.") == 0
    }

    /**
     * Parses the JSON on every call, so each call returns separate LandscapeInfo and manifest
     * objects. landscapeRootPath is joined with a slash, so a trailing slash there produces a
     * double slash.
     */
    fun createLandscapeInfo(landscapeRootPath:String, item: CatalogItem): LandscapeInfo {
        val json = parseJson(item.json).jsonObject
        val manifest =
            LandscapeManifest()
        manifest.readJson(json)
        // Set after readJson, so no manifest value can leave pan-down enabled for these
        // landscapes.
        manifest.isPanDownAllowed = false
        // The id comes from the JSON, not from the class, so the Pagoda entry is known by its
        // oriental suffix and Water by ocean.
        var id = getString(json, "id") as String
        val info =
            LandscapeInfo(id)
        info.manifest = manifest
        // The cast from Class<*> is unchecked and always succeeds at runtime, so a class that is
        // not a Landscape subtype only fails later, when it is used.
        info.landscapeClass = item.landscapeClass as Class<Landscape>

        // Only Station and Water get a seven-day trial counter and a drawable from DrawableIds.
        // The match is on the full id, so Water is found through its ocean id.
        if ("com.yowindow.station" == info.id) {
            info.setTrialDaysCounter(7)
            manifest.drawableId = DrawableIds.station
        }
        if ("com.yowindow.ocean" == info.id) {
            info.setTrialDaysCounter(7)
            manifest.drawableId = DrawableIds.ocean
        }
        // Strips the prefix the same way getLandscapeIdWithoutPrefix does, but without throwing.
        // An id without the prefix is used whole.
        if (id.indexOf("com.yowindow.") != -1) {
            id = id.substring(13)
        }
        // Example: root "root" and the Water id give "root/ocean".
        info.localPath = "$landscapeRootPath/$id"
        return info
    }

    /**
     * Plain holder. json is parsed only when createLandscapeInfo runs.
     */
    class CatalogItem(val landscapeClass: Class<*>, val json: String)
}
