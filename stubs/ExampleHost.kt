// An example host: it opens a folder and drives InvestigatorManager from standard input, one
// command a line, as the product's screens would, with the stand-in model as the AI provider.
package com.altatix.stubs

import com.altatix.ai.AiModels
import com.altatix.ai.AiSettings
import com.altatix.client.Json
import com.altatix.client.investigator.CaseNoteRequest
import com.altatix.client.investigator.CheckRequest
import com.altatix.client.investigator.EngageRequest
import com.altatix.client.investigator.InvestigationRequest
import com.altatix.client.investigator.PointedCode
import com.altatix.client.investigator.SceneRequest
import com.altatix.client.investigator.VerdictRequest
import com.altatix.client.request.MediaAttachment
import com.altatix.investigator.DefaultInvestigatorManager
import com.altatix.investigator.InvestigationException
import com.altatix.notification.Notifier
import com.altatix.workspace.WorkspaceManager
import java.net.URLConnection
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/**
 * `FOLDER [DATA]`: opens FOLDER, keeps the cases in DATA (by default a folder beside it), and
 * answers each command with JSON. A command followed by `--root PATH` is sent for that folder
 * instead of the open one.
 */
fun main(args: Array<String>) {
    val folder = Path.of(args.firstOrNull() ?: error("Usage: FOLDER [DATA]"))
    val workspace = WorkspaceManager().apply { open(folder) }
    val data = args.getOrNull(1)?.let(Path::of) ?: workspace.root!!.resolveSibling("${workspace.root!!.fileName}-investigations")
    val models = AiModels(AiSettings(available = true, model = "stand-in"), StandInChatModel())
    val notifier = Notifier { title, message -> println("[$title] $message") }
    DefaultInvestigatorManager.create(data, workspace, models, notifier).use { manager ->
        for (line in generateSequence(::readlnOrNull)) {
            val words = line.trim().split(Regex("\\s+")).filter(String::isNotEmpty).toMutableList()
            if (words.isEmpty()) continue
            val root = words.indexOf("--root").takeIf { it > 0 }
                ?.let { at -> words[at + 1].also { words.subList(at, at + 2).clear() } }
                ?: workspace.root.toString()
            fun rest(from: Int) = words.drop(from).joinToString(" ")
            val answer = try {
                runBlocking {
                    when (words[0]) {
                        "scene" -> manager.scene(SceneRequest(root, report(words[1])))
                        "start" -> manager.start(
                            InvestigationRequest(
                                root,
                                report(words[1]),
                                attachments = words.drop(2).filterNot { it.startsWith("@") }.map(::attachment),
                                pointed = words.drop(2).filter { it.startsWith("@") }.map { PointedCode(it.drop(1), it.drop(1)) },
                            ),
                        )
                        "wait" -> manager.live.first { it.status != "running" }
                        "stop" -> manager.stop(root)
                        "list" -> manager.list(root, words.getOrNull(1)?.toInt() ?: 0)
                        "get" -> manager.get(root, words[1])
                        "delete" -> manager.delete(root, words[1])
                        "engage" -> manager.engage(EngageRequest(root, words[1], words[2].toInt(), words[3]))
                        "verdict" -> manager.verdict(
                            VerdictRequest(root, words[1], words[2].toInt(), words[3].takeIf { it != "-" }, rest(4)),
                        )
                        "check" -> manager.check(CheckRequest(root, words[1], words[2].toInt(), words[3].toBooleanStrict(), rest(4)))
                        "note" -> manager.note(CaseNoteRequest(root, words[1], rest(2)))
                        else -> "Unknown command: ${words[0]}"
                    }.let(Json::write)
                }
            } catch (e: InvestigationException) {
                "${e.status} ${e.message}"
            } catch (e: Exception) {
                "error: ${e.message ?: e}"
            }
            println(answer)
        }
    }
}

/** The report kept in the file at [path]. */
private fun report(path: String): String = Files.readString(Path.of(path))

/** The file at [path], its media type guessed from its name. */
private fun attachment(path: String): MediaAttachment {
    val file = Path.of(path)
    val name = file.fileName.toString()
    val type = Files.probeContentType(file) ?: URLConnection.guessContentTypeFromName(name) ?: "text/plain"
    return MediaAttachment(name, type, Base64.getEncoder().encodeToString(Files.readAllBytes(file)))
}
