/*
 * Downloads text from a URL and parses it as JSON, using two child tasks that run one after the
 * other. doInit or doRetry calls load, which adds an HttpGetTextTask and subscribes
 * onDownloadFinish to it. When that download succeeds, the handler may store the raw text and then
 * adds a ParseTask. ParseTask turns syntax errors, and JSON objects that report a server failure,
 * into task errors. Only when parsing succeeds does it write json to the host and call
 * onJsonReady.
 */
package rs.lib.mp.json

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import rs.lib.mp.Debug
import rs.lib.mp.Log
import rs.lib.mp.Log2
import rs.lib.mp.Platform
import rs.lib.mp.RsError
import rs.lib.mp.locale.Translator
import rs.lib.mp.event.Event
import rs.lib.mp.net.HttpGetTextTask
import rs.lib.mp.net.HttpTasks
import rs.lib.mp.task.SimpleTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent

open class JsonDownloadTask @JvmOverloads constructor(val url: String, private val keepSource: Boolean = false): Task() {
	/** Loaded JSON text */
	var sourceText: String? = null
		private set

	/**
	 * Parsed json text. Use [JsonUtil] to extract data.
	 * Cast to [JsonObject] or [JsonArray] based on expected type.
	 */
	var json: JsonElement? = null

	private var textTask: HttpGetTextTask? = null

	/** Flag passed to the text download task when loading from [doInit] */
	var loadOnInit = false

	/** JSON text (in debug mode only) */
	var debugText: String? = null
		private set

	/**
	 * Both getters throw when json holds the other kind of element, so pick the one that matches
	 * the expected response.
	 */
	val jsonObject
		get() = json?.jsonObject
	val jsonArray
		get() = json?.jsonArray

	init {
		name = "JsonDownloadTask, url=$url"
	}

	protected open fun onJsonReady() {
		// override if needed
	}

	class ParseTask(
		private val host: JsonDownloadTask,
		private val text: String
	) : SimpleTask() {
		private var parsedJson: JsonElement? = null

		/**
		 * A JSON array skips the server-error check, because parseError only reads objects.
		 */
		override fun doRun() {
			try {
				parsedJson = JsonUtil.parse(text)
			} catch (e: SerializationException) {
				errorFinish(RsError("loadError", Translator.translate("Error"), e.message))
				return
			} catch (e: IllegalStateException) {
				errorFinish(RsError("loadError", Translator.translate("Error"), e.message))
				return
			}
			val json = parsedJson
			if (json == null) {
				errorFinish(RsError("loadError", Translator.translate("Error"), "json is null"))
				return
			}
			if (json is JsonObject) {
				val error = host.parseError(json)
				if (error != null) {
					errorFinish(error)
					return
				}
			}
		}

		/**
		 * The result is published only after a successful finish, so a failed parse leaves the
		 * host's json unchanged.
		 */
		override fun doFinish(e: TaskEvent) {
			super.doFinish(e)
			if (!isSuccess) return
			host.json = parsedJson
			host.onJsonReady()
		}
	}

	/**
	 * Checked in order. A "result" of "failure" gives an error whose details come from
	 * getErrorText. Otherwise an "error" object gives an error whose details are its "$t" string.
	 * Anything else returns null, meaning success.
	 */
	private fun parseError(json: JsonObject?): RsError? {
		if (json == null) throw RuntimeException("json is null, url=$url") else {
			val result = JsonUtil.getString(json, "result")
			if ((result != null) && (result == "failure")) {
				return RsError("error", Translator.translate("Update error")).also { it.details = JsonUtil.getErrorText(json) }
			}
			val error = JsonUtil.getJsonObject(json, "error")
			if (error != null) {
				val clarifyMessage = JsonUtil.getString(error, "\$t")
				return RsError("error", Translator.translate("Update error")).also { it.details = clarifyMessage }
			}
			return null
		}
	}

	private fun onDownloadFinish(e: Event?) {
		val task = (e as TaskEvent).task as HttpGetTextTask
		// Detaching here means each download task calls this handler at most once.
		task.onFinishSignal.remove(::onDownloadFinish)
		if (!task.isSuccess) return
		// A mismatch is only logged, and the text of the finished task is still parsed.
		if (task != textTask) {
			with(Log.logger) {
				setProperty("url", this@JsonDownloadTask.url)
				Log2.d("JsonDownloadTask.onDownloadFinish(), task=${task.hashCode()}, textDownloadTask=${textTask?.hashCode() ?: 0}")
				logException(IllegalStateException("textDownloadTask and task mismatch"))
			}
		}

		// A successful download with null text throws IllegalStateException here.
		val source = checkNotNull(task.text)
		if (Debug.isDebug) debugText = source
		if (keepSource) sourceText = source

		add(ParseTask(this, source))
	}

	private fun load(isRetry: Boolean) {
		Log2.d("JsonDownloadTask.load(), url=$url, this=${hashCode()}")
		// Each call makes a new download task and replaces textTask, so the check in
		// onDownloadFinish compares against the latest one.
		val task = HttpTasks.instance.createGetTextTask(url)
		task.isRetry = isRetry
		task.debugTag = "JsonDownloadTask.name=$name"
		task.parentConstructionStack = constructionStack
		task.userCanRetryAfterError = userCanRetryAfterError
		task.onFinishSignal.add(::onDownloadFinish)
		textTask = task
		add(task)
	}

	override fun doInit() {
		Log2.d("JsonDownloadTask.doInit(), this=${hashCode()}")
		Platform.getThreadController().checkThread()
		load(loadOnInit)
	}

	/**
	 * A retry downloads the text again instead of only parsing it again.
	 */
	override fun doRetry(isRetry: Boolean) {
		Log2.d("JsonDownloadTask.doRetry(), url=$url")
		load(isRetry)
	}
}
