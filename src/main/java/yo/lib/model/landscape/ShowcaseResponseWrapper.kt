package yo.lib.model.landscape

import yo.lib.model.landscape.api.showcase.model.ServerShowcaseModel

/**
 * A downloaded showcase: the server's JSON text and the model read from it.
 */
class ShowcaseResponseWrapper(val json: String, val serverShowcase: ServerShowcaseModel)
