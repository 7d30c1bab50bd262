/*
 * Shows a list of checkable items as rows with a title, an optional HTML summary and a radio
 * button, with at most one item checked at a time. setCheckedPosition rewrites every item's
 * checked flag and asks the list to redraw, and getView then copies each item's state into its
 * row.
 */
package yo.host.ui.landscape.checkedlist

import android.content.Context
import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.RadioButton
import android.widget.TextView
import lib.android.ui.CheckableItem
import yo.app.R

/**
 * Radio buttons version.
 */
class CheckedItemAdapter(context: Context, resource: Int, private val myItems: List<CheckableItem>) :
  ArrayAdapter<CheckableItem>(context, resource, myItems) {

    /**
     * Sets checked to true only for the index equal to position and false for all others. For
     * position 2 of four items, only item 2 ends up checked. A position outside the indices leaves
     * no item checked.
     */
    fun setCheckedPosition(position: Int) {
      for (i in myItems.indices) {
        myItems[i].checked = i == position
      }
      notifyDataSetChanged()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
      var convertView = convertView
      // A new row is inflated only when no recycled view is passed in. Recycled rows keep whatever
      // the previous item set, so every field below is written again on each call.
      if (convertView == null) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        convertView = inflater.inflate(R.layout.checked_property_view_layout, parent, false)
      }
      convertView!!.setPadding(
        context.resources.getDimensionPixelSize(R.dimen.dialog_item_radio_left_margin),
        context.resources.getDimensionPixelSize(R.dimen.half_content_margin),
        context.resources.getDimensionPixelSize(R.dimen.organizer_triple_margin),
        context.resources.getDimensionPixelSize(R.dimen.half_content_margin)
      )
      val item = checkNotNull(getItem(position))
      val textView = convertView!!.findViewById<View>(R.id.title) as TextView
      textView.text = item.title
      var summary = item.summary
      // A null summary becomes an empty string before the HTML parse, while visibility below tests
      // the original item.summary, so a null or empty summary hides the view.
      if (summary == null) summary = ""
      val summaryView = convertView.findViewById<View>(R.id.summary) as TextView
      summaryView.text = Html.fromHtml(summary.toString())
      summaryView.visibility = if (TextUtils.isEmpty(item.summary)) View.GONE else View.VISIBLE

      val radioButton = convertView.findViewById<RadioButton>(R.id.radio)!!
      radioButton.isChecked = item.checked
      // The radio button ignores taps and focus, so clicks reach the list row and the shown state
      // comes only from item.checked.
      radioButton.isClickable = false
      radioButton.isFocusable = false

      // The tag lets click handlers read the bound item straight from the row view.
      convertView.tag = item
      return convertView
    }

}
