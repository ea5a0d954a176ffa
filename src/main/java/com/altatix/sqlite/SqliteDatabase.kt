/*
 * Wraps one SQLite file in an Exposed Database. open creates the parent folders, connects through
 * the SQLite JDBC driver, creates any missing tables and stamps the schema version, all before any
 * caller can use the database. After that, read and write each run a block inside an Exposed
 * transaction on that same database, and close unregisters it from Exposed's TransactionManager.
 * read and write make the same transaction call, so they differ only in what the caller intends to
 * do.
 */
package com.altatix.sqlite

import java.nio.file.Files
import java.nio.file.Path
import java.sql.Connection
import org.jetbrains.exposed.v1.core.DatabaseConfig
import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.core.statements.StatementType
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.SchemaUtils
import org.jetbrains.exposed.v1.jdbc.transactions.TransactionManager
import org.jetbrains.exposed.v1.jdbc.transactions.transaction

/** One SQLite file, read and written through Exposed transactions. */
class SqliteDatabase private constructor(private val database: Database) : AutoCloseable {

    /** The tables a store needs; [version] is recorded as the file's user_version. */
    data class Schema(val version: Int, val tables: List<Table>, val name: String)

    /** Runs [block] in a transaction and returns its value. */
    fun <T> read(block: JdbcTransaction.() -> T): T = transaction(database) { block() }

    /** Runs [block] in a transaction that commits its changes, and returns its value. */
    fun <T> write(block: JdbcTransaction.() -> T): T = transaction(database) { block() }

    override fun close() = TransactionManager.closeAndUnregister(database)

    companion object {
        /** Opens [file], creating it and the schema's missing tables. */
        fun open(file: Path, schema: Schema): SqliteDatabase {
            // A bare file name has no parent, so nothing is created for it; otherwise the missing
            // folders are made, because SQLite creates the file but not the folders around it.
            file.toAbsolutePath().parent?.let(Files::createDirectories)
            val database = Database.connect(
                "jdbc:sqlite:${file.toAbsolutePath()}",
                driver = "org.sqlite.JDBC",
                // SQLite takes only serializable and read-uncommitted transactions.
                databaseConfig = DatabaseConfig { defaultIsolationLevel = Connection.TRANSACTION_SERIALIZABLE },
            )
            transaction(database) {
                // SchemaUtils.create adds only the tables that are missing, so reopening an
                // existing file keeps its data.
                SchemaUtils.create(*schema.tables.toTypedArray())
                exec("PRAGMA user_version = ${schema.version}", explicitStatementType = StatementType.OTHER)
            }
            return SqliteDatabase(database)
        }
    }
}
