/*
 * Parses, sanitizes and re-serializes sol5 text, a line-based format whose sections are marked by
 * {%tag%} and {%/tag%} lines. setText loads the lines and resets the parsed state. readText then
 * consumes the lines through the shared cursor textLineIndex, filling options, the style text and
 * the topic records. sanitize checks option keys and escapes angle brackets, and writeText
 * rebuilds solTextString, which getText returns. The companion's getSanitizedText runs these steps
 * in this order; readText needs setText first, and getText returns only what the last writeText
 * produced.
 */
package net.torrotec.sol5_a.tools

class SolText {
    private val textLines = mutableListOf<String>()
    private var textLineIndex:Int = 0
    private val options = mutableMapOf<String, String>()
    private var styleText = ""
    private val topicsData = mutableListOf<TopicData>()

    /**
     * Holds the writeText output. setText does not clear it; only writeText does.
     */
    private var solTextString = ""
    fun setText(text: String){
        textLines.clear()
        textLines.addAll(text.split("\n"))
        textLineIndex = -1
        options.clear()
        styleText = ""
        topicsData.clear()
    }

    fun readText() {
        var line = readLine()
        // The very first line must be exactly the opening marker, so a leading blank line fails
        // here.
        if (line == null) throw Exception("msg:sol5ファイルではありません。")
        else if(line != "{%sol5-text%}") throw Exception("msg:sol5ファイルではありません。")

        var error = "msg:sol-textデータが不正です。"
        while(true){
            line = readLine()
            // A missing or blank line before the closing marker gives the unclosed-tag message.
            // Any unknown line breaks out with the generic invalid-data message instead.
            if(line == null || line.isEmpty()) {
                error = "msg:sol5-text タグが閉じていません。"
                break
            } else if(line=="{%/sol5-text%}"){
                return
            } else if(line=="{%options%}") {
                // putAll merges, so a repeated options section overrides earlier keys. readImages
                // may also add readOnly to this map.
                options.putAll(readOptions("options"))
            } else if(line=="{%style%}"){
                styleText = sanitizeSimpleText(readLines("style", "withCR"))
            } else if(line=="{%topics%}"){
                // readTopics clears topicsData first, so a second topics section replaces the
                // first.
                readTopics()
            } else if(line=="{%images%}"){
                readImages()
            } else break
        }
        throw Exception(error)
    }

    private fun readLine():String?{
        textLineIndex++
        return if(textLineIndex >= textLines.size) null
        else textLines[textLineIndex].replace("\r", "")
    }

    private fun readLines(tag:String, rule:String):String{
        val endTag = "/$tag"
        val textBuilder = StringBuilder()
        var line = readLine()
        val firstIndex = textLineIndex
        // Blank lines inside the block are kept as content, unlike readOptions, which treats a
        // blank line as unterminated.
        while(line != null){
            if(line == "{%$endTag%}") return textBuilder.toString()
            // A newline goes before every line except the first, so lines "a","b" give "a\nb" with
            // no trailing newline. An empty first line followed by "b" gives "\nb". With
            // withoutCR, the lines are simply concatenated.
            if(rule=="withCR" && textLineIndex > firstIndex) textBuilder.append("\n")
            textBuilder.append(line)
            line = readLine()
        }
        throw Exception("msg:$tag タグが閉じていません。")
    }

    private fun readOptions(tag:String):MutableMap<String,String>{
        val endTag = "/$tag"
        val options = mutableMapOf<String,String>()

        var line = readLine()
        while(line != null && line.isNotEmpty()){
            if(line == "{%$endTag%}") return options
            // Splits on the first '=', so "a=b=c" gives key "a" and value "b=c". A repeated key
            // keeps the later value, and an empty key is accepted here.
            val sep = line.indexOf("=")
            if(sep<0) throw Exception("msg:$tag の構文に誤りがあります。")
            val key = line.take(sep)
            val value = line.substring(sep+1)
            options[key]=value

            line = readLine()
        }

        throw Exception("msg:$tag タグが閉じていません。")
    }

    private fun readTopics(){
        val endTag = "/topics"
        topicsData.clear()
        var line = readLine()
        while(line != null && line.isNotEmpty()){
            if(line == "{%$endTag%}") return
            if(line != "{%topic%}") throw Exception("msg:topics タグの構成に誤りがあります。")
            readTopic()
            line = readLine()
        }
        throw Exception("msg:topics タグが閉じていません。")
    }

    private fun readTopic(){
        val endTag = "/topic"
        val topicData = TopicData()
        // The topic is added before its body is read, so a topic with no sections is still kept.
        topicsData.add(topicData)
        var line: String? = readLine()
        while(line != null && line.isNotEmpty()){
            // Sections may repeat and come in any order; a later topicOptions or topicBody
            // replaces an earlier one.
            when(line){
                "{%topicOptions%}" -> topicData.options = readOptions("topicOptions")
                "{%topicBody%}" -> topicData.bodyText = readLines("topicBody", "withCR")
                "{%$endTag%}" -> return
                else -> {
                    throw Exception("msg:topic タグの構成に誤りがあります。")
                }
            }
            line = readLine()
        }
        throw Exception("msg:topic タグが閉じていません。")
    }

    private fun readImages(){
        val endTag = "/images"
        var line: String? = readLine()
        while(line != null && line.isNotEmpty()){
            if(line == "{%$endTag%}") return
            if(line != "{%image%}") throw Exception("msg:images タグの構成に誤りがあります。")
            // image data is not kept; a text containing images is opened read-only
            if(readLines("image", "withoutCR").isNotEmpty()) options["readOnly"]="true"
            line = readLine()
        }
        throw Exception("msg:images タグが閉じていません。")
    }

    fun sanitize() {
        sanitizeOptions(options)
        topicsData.forEach{topicData ->
            topicData.options?.let { sanitizeOptions(it) }
            topicData.sanitize()
        }
    }

    private fun sanitizeOptions(options: MutableMap<String,String>){
        // Each key is checked and then its value is replaced in place. The first bad key throws,
        // leaving values before it already escaped.
        options.forEach { (optKey, optValue) ->
            sanitizeOption(optKey, optValue)
            val sValue = sanitizeSimpleText(optValue)
            options[optKey] = sValue
        }
    }

    private fun sanitizeOption(optKey: String, optValue: String){
        // matches() requires the whole key to consist of letters, digits, '-', '_' or '.', so an
        // empty key fails.
        val rxKey = Regex("^[-_.a-zA-Z0-9]+$", setOf(RegexOption.MULTILINE, RegexOption.IGNORE_CASE))
        if(!rxKey.matches(optKey)) throw Exception("msg:$optKey=$optValue： 設定キーとして認められない文字列です。")
    }

    private fun sanitizeSimpleText(text: String):String{
        // Only angle brackets are escaped; '&' is left as is, so "&lt;" in the input stays "&lt;".
        return if(text.isEmpty()) "" else text.replace("<", "&lt;").replace(">", "&gt;")
    }

    fun getText():String{
        return solTextString
    }

    fun writeText(){
        solTextString = ""
        writeLine("{%sol5-text%}")
        // Empty options and an empty topic list are omitted, but the style section is always
        // written, even when empty, as an open line and a close line.
        writeOptions("options", options)
        writeLines("style", styleText)
        writeTopicsData()
        writeLine("{%/sol5-text%}")
    }

    private fun writeOptions(tag:String, options: Map<String, String>?){
        if(options != null && options.isNotEmpty()){
            writeLine("{%$tag%}")
            options.forEach {(key, value)->
                writeLine("$key=$value")
            }
            writeLine("{%/$tag%}")
        }
    }

    private fun writeTopicsData(){
        if(topicsData.isEmpty()) return
        writeLine("{%topics%}")
        topicsData.forEach {topicData ->
            writeTopic(topicData)
        }
        writeLine("{%/topics%}")
    }

    private fun writeTopic(topicData: TopicData){
        writeLine("{%topic%}")
        writeOptions("topicOptions", topicData.options)
        writeLines("topicBody", topicData.bodyText)
        writeLine("{%/topic%}")
    }

    private fun writeLines(tag: String, linesText: String) {
        writeLine("{%$tag%}")
        // Empty text writes no lines, which matches readLines returning "" for a tag closed right
        // away. "a\nb" writes two lines.
        val lines = if(linesText.isNotEmpty()) linesText.split("\n") else listOf()
        lines.forEach { line ->
            writeLine(line)
        }
        writeLine("{%/$tag%}")
    }

    private fun writeLine(line:String){
        // writeText resets this string first, so calling it again does not duplicate the output.
        solTextString += "$line\n"
    }

    companion object {
            fun isSolText(text: String):Boolean{
                // Only the prefix is checked, so "{%sol5-text%}x" passes here but fails in
                // readText.
                return text.take("{%sol5-text%}".length) == "{%sol5-text%}"
            }

            fun getSanitizedText(text: String): String{
                // "-" is returned unchanged, without parsing.
                if(text=="-") return text
                // Any parse or key error propagates as an Exception whose message starts with
                // "msg:". On success, the output holds only options, style and topics, since image
                // data is not kept.
                return SolText().let{ solText->
                    solText.setText(text)
                    solText.readText()
                    solText.sanitize()
                    solText.writeText()
                    solText.getText()
                }
            }
    }
}
