package com.altatix.investigator

import com.altatix.ai.AiModels
import com.altatix.ai.AiSettings
import com.altatix.client.investigator.SceneRequest
import com.altatix.notification.Notifier
import com.altatix.workspace.WorkspaceManager
import dev.langchain4j.model.chat.ChatModel
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class InvestigatorManagerTest {
    @TempDir
    lateinit var temp: Path

    private val managers = mutableListOf<InvestigatorManager>()

    @AfterEach
    fun close() = managers.forEach { it.close() }

    /** A folder holding src/app/Cart.kt, opened, and a manager over it built as `create` builds it. */
    private fun manager(chat: ChatModel = object : ChatModel {}): Pair<InvestigatorManager, String> {
        val folder = Files.createDirectories(temp.resolve("shop"))
        Files.createDirectories(folder.resolve("src/app"))
        Files.writeString(folder.resolve("src/app/Cart.kt"), CART)
        val workspace = WorkspaceManager().apply { open(folder) }
        val models = AiModels(AiSettings(available = true, model = "stand-in"), chat)
        val manager = DefaultInvestigatorManager.create(temp.resolve("data"), workspace, models, Notifier.NONE)
        managers += manager
        return manager to workspace.root.toString()
    }

    @Test
    fun `scene matches a stack frame to its declaration`() = runBlocking {
        val (manager, root) = manager()
        val scene = manager.scene(SceneRequest(root, CRASH))
        val frame = scene.frames.single()
        assertEquals("src/app/Cart.kt", frame.file)
        assertEquals("Cart.total", frame.inside)
        assertEquals(listOf("IllegalStateException"), scene.exceptions)
        assertEquals(1, scene.appFrames)
    }

    companion object {
        val CART = """
            package app

            class Cart(private val items: List<Int>) {
                fun total(): Int {
                    val sum = items.sum()
                    check(sum >= 0) { "Cart total must not be negative" }
                    return sum
                }
            }
        """.trimIndent() + "\n"

        const val CRASH = "java.lang.IllegalStateException: Cart total must not be negative\n" +
            "    at app.Cart.total(Cart.kt:6)\n"
    }
}
