<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:xrl="http://netkernel.org/xrl">
	<!-- The operand is the image's row; metadata holds its exif rows (NAME, VALUE) and tags rows (TAG);
	     admin says whether to show the form that changes the image and its folder. -->
	<xsl:param name="admin"/>
	<xsl:param name="metadata"/>
	<xsl:template match="/">
		<div class="imagePanel"><xsl:apply-templates select="row"/></div>
	</xsl:template>
	<xsl:template match="row">
		<a href="/photonk/imageid/large/{ID}"><img src="/photonk/imageid/medium/{ID}" alt="{NAME}"/></a>
		<div><a href="/photonk/imageid/original/{ID}">original</a></div>
		<h2><xsl:value-of select="NAME"/></h2>
		<p><xsl:value-of select="DESC"/></p>
		<p>taken <xsl:value-of select="CREATETIME-HUMAN"/></p>
		<p>tags: <xsl:for-each select="$metadata/tags/row"><xsl:value-of select="TAG"/>; </xsl:for-each></p>
		<table>
			<xsl:for-each select="$metadata/exif/row">
				<tr><td><xsl:value-of select="NAME"/></td><td><xsl:value-of select="VALUE"/></td></tr>
			</xsl:for-each>
		</table>
		<img src="/photonk/hit/{ID}" width="1" height="1" alt=""/>
		<xsl:if test="$admin='true'">
			<form method="post" action="/photonk/changeImageDetails">
				<input type="hidden" name="id" value="{ID}"/>
				<input type="hidden" name="redirect" value="meta:photonk:viewer" xrl:resolve="value"
					xrl:argument-source="arg:source" xrl:argument-path="arg:path" xrl:argument-name="{ID}"/>
				<div>name <input name="title" value="{NAME}"/></div>
				<div>description <input name="desc" value="{DESC}"/></div>
				<div>tags <input name="tags" value="{TAGS-EDIT}"/></div>
				<xsl:if test="FOLDER-ID">
					<input type="hidden" name="folder-id" value="{FOLDER-ID}"/>
					<div>folder name <input name="folder-title" value="{FOLDER-NAME}"/></div>
					<div>folder description <input name="folder-desc" value="{FOLDER-DESC}"/></div>
				</xsl:if>
				<input type="submit" value="save"/>
			</form>
		</xsl:if>
	</xsl:template>
</xsl:stylesheet>
