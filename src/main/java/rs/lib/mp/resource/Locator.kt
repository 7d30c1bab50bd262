package rs.lib.mp.resource

/**
 * Where a resource is loaded from: a path ([PathLocator]) or an Android resource.
 */
interface Locator
