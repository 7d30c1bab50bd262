/*
 * Debug helpers driven from MainFragment. When Debug is enabled, startTestsIfEnabled() runs a
 * nested chain of counting test tasks and shows a toast once all of them are done. The other
 * methods show a guide tip and open a fixed link through the fragment's link handler.
 */
package yo.activity

import android.app.Activity
import android.widget.Toast

import java.util.Random

import rs.lib.AppLog

import rs.lib.mp.Debug
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.SimpleTask
import rs.lib.mp.task.TaskEvent

import yo.activity.guide.GuideTip

class TestController(private val fragment: MainFragment) {
    private val random = Random()
    /**
     * Number of test tasks that have started but not yet finished: raised in doStart and lowered
     * in doFinish.
     */
    var counter = 0

    fun onStart() {
    }

    fun onStop() {
    }

    private fun createTestTask(): Task {
        return object: SimpleTask() {
            override fun doFinish(e: TaskEvent) {
                counter--
                AppLog.logWithTag("TestController", "doFinish: counter=$counter")
            }

            override fun doStart() {
                counter++
                AppLog.logWithTag("TestController", "doStart: counter=$counter")


                super.doStart()
            }
        }
    }

    private fun requireActivity(): Activity {
        // Throws if the fragment is not attached to an activity, because a null activity cannot be
        // cast to the non-null Activity type.
        return fragment.activity as Activity
    }

    /**
     * A group of three test tasks is added to the chain, and a fourth task is appended once the
     * group finishes. That makes four starts and four finishes, so the counter should be back at 0
     * at the end.
     */
    private fun runTaskChain() {
        val taskChain = CompositeTask()
        val group1 = CompositeTask()
        group1.add(createTestTask())
        group1.add(createTestTask())
        group1.add(createTestTask())
        taskChain.add(group1)

        group1.onFinishSignal.addCallback {
            taskChain.add(createTestTask())
        }

        taskChain.onFinishSignal.addCallback {
            // Throws IllegalStateException if any test task started without finishing, and then no
            // toast is shown.
            check(counter == 0)
            Toast.makeText(requireActivity(), "All tasks finished", Toast.LENGTH_SHORT).show()
        }
        taskChain.start()
    }


    fun startTestsIfEnabled() {
        if(Debug.enabled) {
            runTaskChain()
        }
    }

    fun showGuideTip() {
        val guide = fragment.getGuideController()
        // All three flags are set before showTip so the tip is shown as enabled, visible and
        // active.
        val s = GuideTip(guide)
        s.enabled = true
        s.visible = true
        s.active = true
        guide.showTip(s)
    }

    fun openAmericanaLink() {
        fragment.getLinkHandler().openUrl("http://landscape.weatherapp.example/l/americana#commento-c5d558bd51e139009346a83dca6390689ffbdf1d768d51d4771a63afd2b6b9e0")
    }

}
