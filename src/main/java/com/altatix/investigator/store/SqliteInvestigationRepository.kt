/*
 * Keeps investigations in SQLite as two rows per case: the investigation row holds its JSON body
 * plus summary columns, and a review row keyed by the same id holds the case review. Reading a
 * single case loads the investigation body and replaces its review with the stored one, or with a
 * default CaseReview when none exists. Listing reads only summary columns for one page, then
 * fetches that page's review columns in one query. Reviewing reads, applies the caller's change
 * and upserts inside one write block.
 */
package com.altatix.investigator.store

import com.altatix.client.Json
import com.altatix.client.investigator.CaseReview
import com.altatix.client.investigator.Investigation
import com.altatix.client.investigator.InvestigationList
import com.altatix.client.investigator.InvestigationSummary
import com.altatix.investigator.InvestigationLimits.PAGE_SIZE
import com.altatix.sqlite.SqliteDatabase
import java.nio.file.Path
import org.jetbrains.exposed.v1.core.SortOrder
import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.inList
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.select
import org.jetbrains.exposed.v1.jdbc.upsert

/** SQLite catalogue store for investigations. */
class SqliteInvestigationRepository(file: Path) : InvestigationRepository {

    /**
     * Title, created time and suspect count repeat data from the body so that listing needs no
     * JSON parsing.
     */
    private object Investigations : Table("investigations") {
        val id = varchar("id", 64)
        val root = text("root").index()
        val title = text("title")
        val createdAt = long("created_at")
        val suspects = integer("suspects").default(0)
        val body = text("body")

        override val primaryKey = PrimaryKey(id)
    }

    /**
     * Review rows are looked up by investigation id alone; root is stored but never used in a
     * filter.
     */
    private object Reviews : Table("investigation_reviews") {
        val id = varchar("id", 64)
        val root = text("root").index()
        val status = varchar("status", 16).default("open")
        val decided = integer("decided").default(0)
        val rank = varchar("rank", 32).nullable()
        val updatedAt = long("updated_at").default(0)
        val body = text("body")

        override val primaryKey = PrimaryKey(id)
    }

    private val db = SqliteDatabase.open(
        file,
        SqliteDatabase.Schema(2, listOf(Investigations, Reviews), name = "investigations"),
    )

    override fun save(value: Investigation) {
        db.write {
            Investigations.insert {
                it[id] = value.id
                it[root] = value.root
                it[createdAt] = value.createdAt
                it[title] = value.analysis.title
                it[suspects] = value.analysis.hypotheses.size
                // The body is stored with an empty CaseReview, because the live review is kept in
                // Reviews and overlaid on every read.
                it[body] = Json.write(value.copy(review = CaseReview()))
            }
        }
    }

    override fun get(root: String, id: String): Investigation? = db.read {
        val stored = Investigations.select(Investigations.body)
            .where { (Investigations.root eq root) and (Investigations.id eq id) }
            .firstOrNull()?.get(Investigations.body) ?: return@read null
        // Matching on id alone is enough here, since the investigation row has already passed the
        // root check.
        val review = Reviews.select(Reviews.body).where { Reviews.id eq id }.firstOrNull()
            ?.let { Json.mapper.readValue(it[Reviews.body], CaseReview::class.java) }
            ?: CaseReview()
        Json.mapper.readValue(stored, Investigation::class.java).copy(review = review)
    }

    override fun list(root: String, page: Int): InvestigationList = db.read {
        // One row beyond the page is fetched only to learn whether a next page exists. With a page
        // size of 20 and page 2, this gives offset 40 and limit 21. Sorting by id after created
        // time gives cases that share a timestamp a fixed order across pages.
        val rows = Investigations.select(Investigations.id, Investigations.title, Investigations.createdAt, Investigations.suspects)
            .where { Investigations.root eq root }
            .orderBy(Investigations.createdAt to SortOrder.DESC, Investigations.id to SortOrder.ASC)
            .limit(PAGE_SIZE + 1)
            .offset(page.toLong() * PAGE_SIZE)
            .toList()
        val current = rows.take(PAGE_SIZE)
        // A case with no review row falls back to "open", 0 decided and a null rank, which are the
        // same values the Reviews column defaults give.
        val reviews = Reviews.select(Reviews.id, Reviews.status, Reviews.decided, Reviews.rank)
            .where { Reviews.id inList current.map { it[Investigations.id] } }
            .associateBy { it[Reviews.id] }
        // The flag is true only when the extra probe row came back.
        InvestigationList(
            current.map {
                val review = reviews[it[Investigations.id]]
                InvestigationSummary(
                    id = it[Investigations.id],
                    title = it[Investigations.title],
                    createdAt = it[Investigations.createdAt],
                    status = review?.get(Reviews.status) ?: "open",
                    suspects = it[Investigations.suspects],
                    decided = review?.get(Reviews.decided) ?: 0,
                    rank = review?.get(Reviews.rank),
                )
            },
            rows.size > PAGE_SIZE,
        )
    }

    override fun review(root: String, id: String, change: (Investigation) -> CaseReview): CaseReview? = db.write {
        val stored = Investigations.select(Investigations.body)
            .where { (Investigations.root eq root) and (Investigations.id eq id) }
            .firstOrNull()?.get(Investigations.body) ?: return@write null
        val review = Reviews.select(Reviews.body).where { Reviews.id eq id }.firstOrNull()
            ?.let { Json.mapper.readValue(it[Reviews.body], CaseReview::class.java) }
            ?: CaseReview()
        val value = Json.mapper.readValue(stored, Investigation::class.java).copy(review = review)
        // The change runs between the read and the upsert inside the same write block, so it sees
        // the review exactly as stored.
        val next = change(value)
        Reviews.upsert {
            it[Reviews.id] = id
            it[Reviews.root] = root
            it[body] = Json.write(next)
            it[status] = next.status
            // Decided counts the suspects whose verdict is set, whatever that verdict is.
            it[decided] = next.suspects.values.count { suspect -> suspect.verdict != null }
            it[rank] = next.rank?.name
            it[updatedAt] = next.updatedAt
        }
        next
    }

    override fun delete(root: String, id: String): Boolean = db.write {
        val removed = Investigations.deleteWhere { (Investigations.root eq root) and (Investigations.id eq id) }
        // The review row is removed only when an investigation row in this root was actually
        // deleted.
        if (removed > 0) Reviews.deleteWhere { Reviews.id eq id }
        removed > 0
    }

    override fun close() = db.close()
}
