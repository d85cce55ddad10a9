package com.lormevo.android.widgets.buttons

import android.view.animation.Animation
import android.view.animation.Transformation

class CircleAnimation
/**
 * Constructor
 *
 * @param circle         the circle to animate
 * @param progressAngle the progress that the arc circle indicates
 */
// initialize the animation
(
		/**
		 * The Circle View, where the progress bar will be animated
		 */
		private val circle: CircleView, progressAngle: Int) : Animation() {

	/**
	 * Start point of the arc angle
	 */
	private val mStartAngle: Float

	/**
	 * End angle of the arc
	 */
	private val mEndAngle: Float

	/**
	 * The new angle that the arc will have
	 */
	private val mToAngle: Float

	// The angles are read once, at construction, so the animation starts from the circle's angles
	// at that moment, not from where they are when it begins to run.
	init {
		mStartAngle = circle.startAngle
		mEndAngle = circle.endAngle
		mToAngle = progressAngle.toFloat()
	}


	override fun applyTransformation(interpolatedTime: Float, transformation: Transformation) {
		// The start angle moves straight toward the target. For example, from 0 to 270 it is 135
		// at interpolatedTime 0.5.
		val startAngle = mStartAngle + (mToAngle - mStartAngle) * interpolatedTime

		val endAngle: Float
		// While the start angle is below 180, the end angle also moves toward the target. From 180
		// on, it runs from the target back to its original value, which it reaches at
		// interpolatedTime 1.
		if (startAngle < 180) {
			endAngle = mEndAngle + (mToAngle - mEndAngle) * interpolatedTime
		} else {
			endAngle = mToAngle - (mToAngle - mEndAngle) * interpolatedTime

		}

		// set the new angles
		circle.startAngle = startAngle
		circle.endAngle = endAngle

		// this is needed to update view
		circle.requestLayout()

	}

}
