package rs.lib.mp.animator

import kotlin.reflect.KClass

/**
 * Holds a property and the keyframes of its animated value.
 */
 open class PropertyValuesHolder private constructor(private var property: Property<Any, Any?>) {
	/**
	 * property name
	 */
	var propertyName: String
	/**
	 * type of the animated value
	 */
	private var valueType: KClass<*>? = null
	/**
	 * keyframes of the animated value
	 */
	lateinit var keyframeSet: KeyframeSet
	/**
	 * evaluator to iterate forward
	 */
	private var evaluator: TypeEvaluator<*>? = null
	/**
	 * used for animated value return
	 */
	private var currentValue: Any? = null

	init {
		propertyName = property.name
	}

	/**
	 * Called by the animator to calculate values.
	 *
	 * @param fraction The elapsed fraction of the current value.
	 */
	open fun calculateValue(fraction: Float) {
		// Needs keyframeSet and its evaluator set first, or it throws.
		currentValue = keyframeSet.getValue(fraction)
	}

	/**
	 * Returns the most recent value after [calculateValue] is called.
	 */
	open fun getAnimatedValue(): Any? {
		return currentValue
	}

	fun getProperty(): Property<Any, Any?> {
		return property
	}

	/**
	 * picks a default evaluator for Int, Long and Float values
	 */
	fun setupEvaluator() {
		// An evaluator set explicitly is kept; only a missing one is chosen from the value type.
		if (evaluator == null) {
			// Int, Long and Float share one stateless evaluator each; other types need
			// setEvaluator.
			evaluator = when (valueType) {
				Int::class -> {
					INT_EVALUATOR
				}
				Long::class -> {
					LONG_EVALUATOR
				}
				Float::class -> {
					FLOAT_EVALUATOR
				}
				else -> null

			}
		}
		// For other types with no evaluator, the keyframe set keeps whatever evaluator it already
		// has.
		if (evaluator != null) {
			keyframeSet.evaluator = evaluator as TypeEvaluator<Any?>
		}
	}

	open fun setAnimatedValue(target: Any?) {
		// A null target fails here, before the property is written.
		if (target == null) throw IllegalStateException("Required value was null.")
		property.set(target, getAnimatedValue())
	}

	/**
	 * @param evaluator evaluator to use, may be null
	 */
	fun setEvaluator(evaluator: TypeEvaluator<Any?>?) {
		this.evaluator = evaluator
		// keyframeSet must already be set, so set values before the evaluator, as ofObject does.
		keyframeSet.evaluator = evaluator
	}

	open fun setFloatValues(vararg values: Float) {
		valueType = Float::class
		keyframeSet = KeyframeSet.ofFloat(*values)
	}

	open fun setObjectValue(value: Any) {
		// The runtime class of the value decides the default evaluator picked in setupEvaluator.
		valueType = value::class
		// A single value leaves the start keyframe unset until initFromTarget fills it.
		keyframeSet = KeyframeSet.ofObject(value)
	}

	fun setLongValues(vararg values: Long) {
		valueType = Long::class
		// Longs go into plain keyframes, so setupEvaluator must pick the Long evaluator before
		// use.
		keyframeSet = KeyframeSet.ofObject(*values.toTypedArray())
	}

	/**
	 * fills keyframes that have no value with the current property value of the target
	 */
	fun initFromTarget(target: Any) {
		try {
			for (keyframe in keyframeSet.keyframes) {
				// Only keyframes with no value are filled; given values are never overwritten by
				// the target.
				if (!keyframe.hasValue()) {
					keyframe.setValue(property.get(target))
				}
			}
		} catch (e: ClassCastException) {
			// A property getter that does not fit the target's type ends up here.
			throw IllegalStateException("No such property (" + property.name +
					") on target object " + target + ". Trying reflection instead")
		}
	}

	/**
	 * diagnostics output in format name: keyframes list
	 */
	override fun toString(): String {
		return "$propertyName: $keyframeSet"
	}


	/**
	 * Float version, avoids the cast of animated values to Any when the property is a FloatProperty
	 */
	class FloatValueHolder(property: Property<Any, Float>?, vararg values: Float) : PropertyValuesHolder(property as Property<Any, Any?>) {
		/**
		 * The last calculated value; 0 until calculateValue runs.
		 */
		private var floatValue = 0f
		private var floatProperty: FloatProperty<Any>? = null

		init {
			// floatKeyframeSet is lateinit with no initializer, so this assignment is not reset by
			// the later declaration.
			setFloatValues(*values)
			// A FloatProperty is written through setValue with the raw float; other properties get
			// a boxed value through set.
			if (property is FloatProperty<*>) {
				// Kept once here so the type check is not repeated on each frame.
				floatProperty = getProperty() as FloatProperty<Any>
			}
		}

		override fun calculateValue(fraction: Float) {
			// Uses the float keyframes directly, so currentValue in the base class stays unused
			// here.
			floatValue = floatKeyframeSet.getFloatValue(fraction)
		}

		override fun getAnimatedValue(): Any? {
			return floatValue
		}

		override fun setAnimatedValue(target: Any?) {
			val floatProperty = floatProperty
			if (target == null) throw IllegalStateException("Required value was null.")
			if (floatProperty != null) {
				floatProperty.setValue(target, floatValue)
			} else {
				getProperty().set(target, floatValue)
			}
		}

		override fun setFloatValues(vararg values: Float) {
			super.setFloatValues(*values)
			// Refreshed on every value change so it always matches keyframeSet.
			floatKeyframeSet = keyframeSet as FloatKeyframeSet
		}

		override fun setObjectValue(value: Any) {
			// An end value given as an object still goes into float keyframes, which
			// calculateValue reads.
			setFloatValues((value as Number).toFloat())
		}

		/**
		 * keyframeSet as FloatKeyframeSet
		 */
		lateinit var floatKeyframeSet: FloatKeyframeSet
	}

	companion object {
		private val INT_EVALUATOR = IntEvaluator()
		private val LONG_EVALUATOR = LongEvaluator()
		private val FLOAT_EVALUATOR = FloatEvaluator()


		/**
		 * Constructs and returns a PropertyValuesHolder with a given property and
		 * set of Float values.
		 */
		fun ofFloat(property: Property<Any, Float>?, vararg values:Float): PropertyValuesHolder {
			// A null property fails the cast in the constructor and throws.
			return FloatValueHolder(property, *values)

		}

		fun of(property: Property<Any, Float>?, vararg values: Float): PropertyValuesHolder = ofFloat(property, *values)

		/**
		 * A holder of Long values, evaluated by the Long evaluator.
		 */
		fun of(property: Property<*, *>, vararg values: Long): PropertyValuesHolder {
			// No evaluator is set here; setupEvaluator must run before values are calculated.
			val pvh = PropertyValuesHolder(property as Property<Any, Any?>)
			pvh.setLongValues(*values)
			return pvh
		}

		/**
		 * Constructs and returns a PropertyValuesHolder with a given property and
		 * value.
		 */
		fun ofObject(property: Property<Any, Any>?, evaluator: TypeEvaluator<Any?>?,
					 value:Any): PropertyValuesHolder {
			// A null property fails this cast and throws.
			val pvh = PropertyValuesHolder(property as Property<Any, Any?>)
			// Values go in before the evaluator because setEvaluator writes into keyframeSet.
			pvh.setObjectValue(value)
			pvh.setEvaluator(evaluator)
			return pvh
		}

	}
}
